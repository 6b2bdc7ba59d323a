/*
 * Models one command of the local-domain request exchange as a set of immutable fields and turns
 * them into a wire PDU on demand. The constructor stores six values. getPDU nests them into a
 * TRPApplicationFormatPDU whose body carries, in order, the target domain, the remote domain, a
 * request block around the key request, the key grant, and a response block around the local node
 * identifier. The three block getters rebuild the same nested pieces on their own, so callers can
 * handle a block without the whole command. Equality and hashing go through the inherited
 * toBytes(), not through the fields.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.authentication.KeyGrant;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.trp.RequestLocalDomainCommandPDU;
import com.valvotia.dof.protocol.trp.RequestLocalDomainRequestBlockPDU;
import com.valvotia.dof.protocol.trp.RequestRemoteDomainRequestBlockPDU;
import com.valvotia.dof.protocol.trp.RequestRemoteDomainResponseBlockPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class TRPRequestLocalDomainCommand extends TRPCommandApplication 
{
  /**
   * Returned by getCipher() but never placed into the PDU built by getPDU().
   */
  private final CipherAlgorithm cipher;
  private final DomainID domainID;
  /**
   * Encoded second in the command body, after domainID.
   */
  private final DomainID remoteDomainID;
  private final KeyRequest keyRequest;
  private final KeyGrant keyGrant;
  /**
   * Carried in the last block of the command body, wrapped as a SecurityNodeIdentifierPDU inside a
   * RequestRemoteDomainResponseBlockPDU.
   */
  private final AuthenticationID localNodeID;


  /**
   * Stores references without checks. A null domainID, remoteDomainID, keyRequest, keyGrant or
   * localNodeID surfaces only later, as a NullPointerException when getPDU() or a block getter
   * dereferences it.
   */
  public TRPRequestLocalDomainCommand(CipherAlgorithm cipher, DomainID domainID, DomainID remoteDomainID,
								  KeyRequest keyRequest, KeyGrant keyGrant, AuthenticationID localNodeID)
  {
    this.cipher = cipher;
    this.domainID = domainID;
    this.remoteDomainID = remoteDomainID;
    this.keyRequest = keyRequest;
    this.keyGrant = keyGrant;
    this.localNodeID = localNodeID;
  }

  @Override
  public CipherAlgorithm getCipher() {
    return cipher;
  }

  public DomainID getRemoteDomainID() {
    return remoteDomainID;
  }

  public KeyRequest getKeyRequest() {
    return keyRequest;
  }

  public KeyGrant getKeyGrant() {
    return keyGrant;
  }

  public AuthenticationID getLocalNodeID() {
    return localNodeID;
  }

  @Override
  public DomainID getDomainID() {
    return domainID;
  }

  @Override
  public int getOpcode() {
    return Opcodes.TRP_REQUEST_LOCAL_DOMAIN;
  }

  /**
   * Returns null rather than a Permission object, the same as getRequiredResponsePermission().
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
   * Builds a fresh PDU tree on each call. The key request sits two wrappers deep,
   * RequestRemoteDomainRequestBlockPDU inside RequestLocalDomainRequestBlockPDU, exactly as
   * getBlockPDU() builds it. A change to one nesting must be copied to the other.
   */
  @Override
  public GeneralApplicationHeaderPDU getPDU() {
    return new TRPApplicationFormatPDU(new CompressedUnsigned16BitPDU(getAppid()),
                                       new RequestLocalDomainCommandPDU(new SecurityDomainPDU(domainID.getPDU()),
                                                                        new SecurityDomainPDU(remoteDomainID.getPDU()),
                                                                        new RequestLocalDomainRequestBlockPDU(
                                                                              new RequestRemoteDomainRequestBlockPDU(keyRequest.getPDU())),
                                                                        keyGrant.getPDU(),
                                                                        new RequestRemoteDomainResponseBlockPDU(new SecurityNodeIdentifierPDU(localNodeID.getPDU()))));
  }

  /**
   * Builds the same outer request block that getPDU() passes as its third body argument, anew on
   * each call.
   */
  public RequestLocalDomainRequestBlockPDU getBlockPDU() {
    return new RequestLocalDomainRequestBlockPDU(new RequestRemoteDomainRequestBlockPDU(keyRequest.getPDU()));
  }

  /**
   * Builds only the inner request block, without the local-domain wrapper that getBlockPDU() adds.
   */
  public RequestRemoteDomainRequestBlockPDU getRemoteRequestBlockPDU() {
    return new RequestRemoteDomainRequestBlockPDU(keyRequest.getPDU());
  }

  /**
   * Builds the same response block that getPDU() places last in the command body.
   */
  public RequestRemoteDomainResponseBlockPDU getRemoteResponseBlockPDU() {
    return new RequestRemoteDomainResponseBlockPDU(new SecurityNodeIdentifierPDU(localNodeID.getPDU()));
  }

  /**
   * Hashes the byte array from toBytes(), so it agrees with equals(), which compares those same
   * bytes.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(toBytes());
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;

    // The identity shortcut skips encoding when both references are the same object.
    if(this == obj) {
      result = true;
    }
    else if(obj != null && obj instanceof TRPRequestLocalDomainCommand) {
      TRPRequestLocalDomainCommand other = (TRPRequestLocalDomainCommand) obj;
      // Two commands are equal when their encoded bytes match, whatever Java objects their fields
      // hold.
      result = Arrays.equals(toBytes(), other.toBytes());
    }

    return result;
  }

  @Override
  public String toString() {
    return "TRPRequestLocalDomainCommand{" +
            "cipher=" + cipher +
            ", domainID=" + domainID +
            ", remoteDomainID=" + remoteDomainID +
            ", keyRequest=" + keyRequest +
            ", keyGrant=" + keyGrant +
            ", localNodeID=" + localNodeID +
            '}';
  }
}
