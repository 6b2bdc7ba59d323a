/*
 * Models the reply to a remote-domain request in two wire forms, chosen by whether a responding
 * domain was supplied. With respondingDomainID null, getOpcode() gives TRP_REQUEST_REMOTE_DOMAIN
 * and getPDU() emits a RequestRemoteDomainResponsePDU made of the key grant and the response
 * block. Otherwise the opcode is TRP_REQUEST_DISCOVERED_REMOTE_DOMAIN and the body puts the
 * responding domain before those same two parts. The response block, holding the remote node
 * identifier, always comes from the static createBlockPDU. Equality and hashing compare bytes from
 * the inherited toBytes().
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.authentication.KeyGrant;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.trp.RequestDiscoveredRemoteDomainResponsePDU;
import com.valvotia.dof.protocol.trp.RequestRemoteDomainResponseBlockPDU;
import com.valvotia.dof.protocol.trp.RequestRemoteDomainResponsePDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class TRPRequestRemoteDomainResponse extends TRPResponseApplication 
{
  private final CipherAlgorithm cipher;
  private final KeyGrant keyGrant;
  private final AuthenticationID remoteNodeID;
  /**
   * Null selects the plain remote-domain form and non-null selects the discovered form; the
   * constructor sets it once.
   */
  private final DomainID respondingDomainID;


  /**
   * Leaves respondingDomainID null, so this instance always encodes the plain form.
   */
  public TRPRequestRemoteDomainResponse(CipherAlgorithm cipher, KeyGrant keyGrant, AuthenticationID remoteNodeID)
  {
    this.cipher = cipher;
    this.keyGrant = keyGrant;
    this.remoteNodeID = remoteNodeID;
    this.respondingDomainID = null;
  }

  /**
   * Passing null as respondingDomainID gives the same result as the three-argument constructor.
   * Any non-null domain switches both the opcode and the PDU to the discovered form.
   */
  public TRPRequestRemoteDomainResponse(CipherAlgorithm cipher, KeyGrant keyGrant,
                                        AuthenticationID remoteNodeID, DomainID respondingDomainID)
  {
    this.cipher = cipher;
    this.keyGrant = keyGrant;
    this.remoteNodeID = remoteNodeID;
    this.respondingDomainID = respondingDomainID;
  }

  @Override
  public CipherAlgorithm getCipher() {
    return cipher;
  }

  public KeyGrant getKeyGrant() {
    return keyGrant;
  }

  public AuthenticationID getRemoteNodeID() {
    return remoteNodeID;
  }

  public DomainID getRespondingDomainID() {
    return respondingDomainID;
  }

  @Override
  public int getOpcode() {
    // Tests the same field as the branch in getPDU(), so the opcode and the body always agree. A
    // three-argument instance reports TRP_REQUEST_REMOTE_DOMAIN and encodes a
    // RequestRemoteDomainResponsePDU.
    return respondingDomainID == null ? Opcodes.TRP_REQUEST_REMOTE_DOMAIN : Opcodes.TRP_REQUEST_DISCOVERED_REMOTE_DOMAIN;
  }

  /**
   * For example, new TRPRequestRemoteDomainResponse(c, g, n) takes the first branch with body (g,
   * block(n)). Adding a domain d takes the second branch with body (d, g, block(n)).
   */
  @Override
  public GeneralApplicationHeaderPDU getPDU() {
    return respondingDomainID == null ?
         new TRPApplicationFormatPDU(
            new CompressedUnsigned16BitPDU(getAppid()),
            new RequestRemoteDomainResponsePDU(keyGrant.getPDU(),
                                               createBlockPDU(remoteNodeID)))
         :
         new TRPApplicationFormatPDU(
            new CompressedUnsigned16BitPDU(getAppid()),
            new RequestDiscoveredRemoteDomainResponsePDU(new SecurityDomainPDU(respondingDomainID.getPDU()),
                                                         keyGrant.getPDU(),
                                                         createBlockPDU(remoteNodeID)));
  }

  public RequestRemoteDomainResponseBlockPDU getBlockPDU() {
    return createBlockPDU(remoteNodeID);
  }

  /**
   * Static, so the block can be built from a node identifier without a response object. getPDU()
   * and getBlockPDU() both call it, so the block has a single encoding.
   */
  public static RequestRemoteDomainResponseBlockPDU createBlockPDU(AuthenticationID remoteNodeID) {
    return new RequestRemoteDomainResponseBlockPDU(new SecurityNodeIdentifierPDU(remoteNodeID.getPDU()));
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
    else if(obj != null && obj instanceof TRPRequestRemoteDomainResponse) {
      TRPRequestRemoteDomainResponse other = (TRPRequestRemoteDomainResponse) obj;
      // Equal when both responses encode to the same bytes.
      result = Arrays.equals(toBytes(), other.toBytes());
    }

    return result;
  }

  @Override
  public String toString() {
    return "TRPRequestRemoteDomainResponse{" +
            "cipher=" + cipher +
            ", keyGrant=" + keyGrant +
            ", remoteNodeID=" + remoteNodeID +
            ", respondingDomainID=" + respondingDomainID +
            '}';
  }
}
