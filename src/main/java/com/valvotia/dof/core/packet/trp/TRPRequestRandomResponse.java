/*
 * Models the reply to a random request: just a key grant, encoded on demand as a
 * RequestRandomResponsePDU under a TRPApplicationFormatPDU header carrying getAppid(). The cipher
 * is kept for getCipher() but is not part of the PDU. Equality and hashing compare the bytes from
 * the inherited toBytes().
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.security.authentication.KeyGrant;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.trp.RequestRandomResponsePDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class TRPRequestRandomResponse extends TRPResponseApplication 
{
  private final CipherAlgorithm cipher;
  private final KeyGrant keyGrant;


  /**
   * Stores both references as given; a null keyGrant is only detected when getPDU() dereferences
   * it.
   */
  public TRPRequestRandomResponse(CipherAlgorithm cipher, KeyGrant keyGrant)
  {
    this.cipher = cipher;
    this.keyGrant = keyGrant;
  }

  @Override
  public CipherAlgorithm getCipher() {
    return cipher;
  }

  public KeyGrant getKeyGrant() {
    return keyGrant;
  }

  @Override
  public int getOpcode() {
    return Opcodes.TRP_REQUEST_RANDOM;
  }

  /**
   * The body has a single field, the key grant PDU, built anew on each call.
   */
  @Override
  public GeneralApplicationHeaderPDU getPDU() {
    return new TRPApplicationFormatPDU(new CompressedUnsigned16BitPDU(getAppid()),
                                       new RequestRandomResponsePDU(keyGrant.getPDU()));
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(toBytes());
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;

    if(this == obj) {
      result = true;
    }
    else if(obj != null && obj instanceof TRPRequestRandomResponse) {
      TRPRequestRandomResponse other = (TRPRequestRandomResponse) obj;
      // Equal when the encoded byte arrays match.
      result = Arrays.equals(toBytes(), other.toBytes());
    }

    return result;
  }

  @Override
  public String toString() {
    return "TRPRequestRandomResponse{" +
            "cipher=" + cipher +
            ", keyGrant=" + keyGrant +
            '}';
  }
}
