/*
 * Models the command of the remote-domain request exchange: the target domain, the local domain
 * and a key request, encoded on demand. getPDU() wraps both domains as SecurityDomainPDU values,
 * target first, and appends a request block around the key request. getBlockPDU() builds that same
 * block on its own. The cipher is held only for getCipher().
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.trp.RequestRemoteDomainCommandPDU;
import com.valvotia.dof.protocol.trp.RequestRemoteDomainRequestBlockPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public class TRPRequestRemoteDomainCommand extends TRPCommandApplication 
{
  private final CipherAlgorithm cipher;
  private final DomainID domainID;
  /**
   * Encoded as the second domain in the command body; the target domain from domainID comes first.
   */
  private final DomainID localDomainID;
  private final KeyRequest keyRequest;

  /**
   * Performs no checks; null arguments only fail later, in getPDU() or getBlockPDU().
   */
  public TRPRequestRemoteDomainCommand(CipherAlgorithm cipher, DomainID domainID,
                                  DomainID localDomainID, KeyRequest keyRequest)
  {
    this.cipher = cipher;
    this.domainID = domainID;
    this.localDomainID = localDomainID;
    this.keyRequest = keyRequest;
  }

  @Override
  public CipherAlgorithm getCipher() {
    return cipher;
  }

  public DomainID getLocalDomainID() {
    return localDomainID;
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
    return Opcodes.TRP_REQUEST_REMOTE_DOMAIN;
  }

  /**
   * Returns null rather than a Permission object, as getRequiredResponsePermission() does.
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
   * Builds a fresh tree on each call. Its block argument matches what getBlockPDU() returns, so an
   * edit to one should be mirrored in the other.
   */
  @Override
  public GeneralApplicationHeaderPDU getPDU() {
    return new TRPApplicationFormatPDU(new CompressedUnsigned16BitPDU(getAppid()),
                                       new RequestRemoteDomainCommandPDU(new SecurityDomainPDU(domainID.getPDU()),
                                                                         new SecurityDomainPDU(localDomainID.getPDU()),
                                                                         new RequestRemoteDomainRequestBlockPDU(keyRequest.getPDU())));
  }

  /**
   * Builds the same RequestRemoteDomainRequestBlockPDU that TRPRequestLocalDomainCommand nests
   * inside its own request block.
   */
  public RequestRemoteDomainRequestBlockPDU getBlockPDU() {
    return new RequestRemoteDomainRequestBlockPDU(keyRequest.getPDU());
  }

  @Override
  public String toString() {
    return "TRPRequestRemoteDomainCommand [cipher=" + cipher + ", domainID=" + domainID + ", localDomainID="
        + localDomainID + ", keyRequest=" + keyRequest + "]";
  }
}
