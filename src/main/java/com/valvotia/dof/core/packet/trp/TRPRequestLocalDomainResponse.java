/*
 * Models the reply to a local-domain request: a key grant plus a block carrying the integer rdid,
 * encoded on demand. getPDU() places the key grant first and then the block from getBlockPDU().
 * getBlockPDU() delegates to the static createBlockPDU, so an instance and outside code build the
 * block the same way. The cipher is only stored and returned, never encoded. Equality and hashing
 * compare the bytes from the inherited toBytes().
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.security.authentication.KeyGrant;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.trp.RequestLocalDomainResponseBlockPDU;
import com.valvotia.dof.protocol.trp.RequestLocalDomainResponsePDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

public class TRPRequestLocalDomainResponse extends TRPResponseApplication 
{
  private final CipherAlgorithm cipher;
  private final KeyGrant keyGrant;
  /**
   * Kept as a Java int and written by createBlockPDU as a CompressedUnsigned32BitPDU.
   */
  private final int rdid;

  public TRPRequestLocalDomainResponse(CipherAlgorithm cipher, KeyGrant keyGrant, int rdid)
  {
    this.cipher = cipher;
    this.keyGrant = keyGrant;
    this.rdid = rdid;
  }

  @Override
  public CipherAlgorithm getCipher() {
    return cipher;
  }

  public KeyGrant getKeyGrant() {
    return keyGrant;
  }

  public int getRdid() {
    return rdid;
  }

  @Override
  public int getOpcode() {
    // Same opcode value that TRPRequestLocalDomainCommand returns.
    return Opcodes.TRP_REQUEST_LOCAL_DOMAIN;
  }

  /**
   * Builds a new PDU tree on each call; a null keyGrant fails here with a NullPointerException.
   */
  @Override
  public GeneralApplicationHeaderPDU getPDU() {
    return new TRPApplicationFormatPDU(new CompressedUnsigned16BitPDU(getAppid()),
                                       new RequestLocalDomainResponsePDU(keyGrant.getPDU(),
                                                                         getBlockPDU()));
  }

  public RequestLocalDomainResponseBlockPDU getBlockPDU() {
    return createBlockPDU(rdid);
  }

  /**
   * Static, so the block can be built from an rdid without a response object. For example,
   * createBlockPDU(7) yields a block holding 7 as a compressed unsigned 32-bit value.
   */
  public static RequestLocalDomainResponseBlockPDU createBlockPDU(int rdid) {
    return new RequestLocalDomainResponseBlockPDU(new CompressedUnsigned32BitPDU(rdid));
  }


  @Override
  public int hashCode() {
    return Arrays.hashCode(toBytes());
  }

  @Override
  public boolean equals(Object obj)
  {
    boolean result = false;

    if(this == obj) {
      result = true;
    }
    else if(obj != null && obj instanceof TRPRequestLocalDomainResponse) {
      TRPRequestLocalDomainResponse other = (TRPRequestLocalDomainResponse) obj;
      // Equal when both responses encode to identical bytes.
      result = Arrays.equals(toBytes(), other.toBytes());
    }

    return result;
  }

  @Override
  public String toString() {
    return "TRPRequestLocalDomainResponse{" +
            "cipher=" + cipher +
            ", keyGrant=" + keyGrant +
            ", rdid=" + rdid +
            '}';
  }
}
