/*
 * Models the command of the random-request exchange: a target domain and a key request, encoded on
 * demand into a TRPApplicationFormatPDU. The application id from getAppid() forms the header. The
 * body holds the domain wrapped as a SecurityDomainPDU, followed by a request block around the key
 * request. The cipher is stored for getCipher() only. Equality and hashing rely on the bytes from
 * the inherited toBytes().
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.trp.RequestRandomCommandPDU;
import com.valvotia.dof.protocol.trp.RequestRandomRequestBlockPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class TRPRequestRandomCommand extends TRPCommandApplication 
{
  private final CipherAlgorithm cipher;
  private final DomainID domainID;
  private final KeyRequest keyRequest;

  /**
   * No argument checks are made; a null domainID or keyRequest throws only when getPDU() runs.
   */
  public TRPRequestRandomCommand(CipherAlgorithm cipher, DomainID domainID, KeyRequest keyRequest)
  {
    this.cipher = cipher;
    this.domainID = domainID;
    this.keyRequest = keyRequest;
  }

  @Override
  public CipherAlgorithm getCipher() {
    return cipher;
  }

  public KeyRequest getKeyRequest() {
    return keyRequest;
  }

  @Override
  public DomainID getDomainID() {
    return domainID;
  }

  @Override
  public int getOpcode() {
    // Same opcode value that TRPRequestRandomResponse returns.
    return Opcodes.TRP_REQUEST_RANDOM;
  }

  /**
   * Returns null instead of a Permission, as getRequiredResponsePermission() does.
   */
  @Override
  public Permission getRequiredCommandPermission() {
    return null;
  }

  @Override
  public Permission getRequiredResponsePermission() {
    return null;
  }

  /**
   * Rebuilds the whole tree on each call, so the encoding follows whatever the field objects'
   * getPDU() methods return at that moment.
   */
  @Override
  public GeneralApplicationHeaderPDU getPDU() {
    return new TRPApplicationFormatPDU(new CompressedUnsigned16BitPDU(getAppid()),
                                       new RequestRandomCommandPDU(new SecurityDomainPDU(domainID.getPDU()),
                                               new RequestRandomRequestBlockPDU(keyRequest.getPDU())));
  }

  /**
   * Consistent with equals() because both use the same toBytes() array.
   */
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
    else if(obj != null && obj instanceof TRPRequestRandomCommand) {
      TRPRequestRandomCommand other = (TRPRequestRandomCommand) obj;
      // Compares encoded bytes, so any two commands that produce the same bytes count as equal.
      result = Arrays.equals(toBytes(), other.toBytes());
    }

    return result;
  }

  @Override
  public String toString() {
    return "TRPRequestRandomCommand{" +
            "cipher=" + cipher +
            ", domainID=" + domainID +
            ", keyRequest=" + keyRequest +
            '}';
  }
}
