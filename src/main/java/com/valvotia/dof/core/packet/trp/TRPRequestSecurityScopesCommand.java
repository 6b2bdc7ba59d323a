/*
 * Models the command of the security-scopes request: a target domain plus a block holding the
 * desired duration, the initiating key request and a node identifier, encoded on demand.
 * getBlockPDU() assembles the block. getPDU() places that block after the domain, which is wrapped
 * as a SecurityDomainPDU, inside a TRPApplicationFormatPDU headed by getAppid(). The cipher is
 * held only for getCipher(). Each call rebuilds the PDU tree from the stored fields.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesCommandPDU;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesRequestBlockPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public class TRPRequestSecurityScopesCommand extends TRPCommandApplication 
{
  private final CipherAlgorithm cipher;
  private final DomainID domainID;
  /**
   * The key request that goes into the block as its second value.
   */
  private final KeyRequest initiator;
  private final AuthenticationID nodeID;
  /**
   * Passed unchanged as the first value of the block; no range check is made here.
   */
  private final int desiredDuration;


  /**
   * Stores the arguments as given. A null domainID, initiator or nodeID surfaces as a
   * NullPointerException only when getBlockPDU() or getPDU() runs.
   */
  public TRPRequestSecurityScopesCommand(CipherAlgorithm cipher, DomainID domainID,
                                         KeyRequest initiator, AuthenticationID nodeID,
                                         int desiredDuration)
  {
    this.cipher = cipher;
    this.domainID = domainID;
    this.initiator = initiator;
    this.nodeID = nodeID;
    this.desiredDuration = desiredDuration;
  }

  @Override
  public CipherAlgorithm getCipher() {
    return cipher;
  }

  public KeyRequest getInitiator() {
    return initiator;
  }

  public AuthenticationID getNodeID() {
    return nodeID;
  }

  public int getDesiredDuration() {
    return desiredDuration;
  }

  /**
   * The block order is duration, key request, then the node identifier wrapped as a
   * SecurityNodeIdentifierPDU. For example, a desiredDuration of 60 is passed as the int 60 in the
   * first position.
   */
  public RequestSecurityScopesRequestBlockPDU getBlockPDU() {
    return new RequestSecurityScopesRequestBlockPDU(desiredDuration,
                                                    initiator.getPDU(),
                                                    new SecurityNodeIdentifierPDU(nodeID.getPDU()));
  }

  @Override
  public DomainID getDomainID() {
    return domainID;
  }

  @Override
  public int getOpcode() {
    return Opcodes.TRP_REQUEST_SECURITY_SCOPES;
  }

  /**
   * Returns null rather than a Permission object, matching getRequiredResponsePermission().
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
   * Takes the block from getBlockPDU(), so a change to the block layout there also changes the
   * full command.
   */
  @Override
  public GeneralApplicationHeaderPDU getPDU() {
    return new TRPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestSecurityScopesCommandPDU(new SecurityDomainPDU(domainID.getPDU()),
                                                    getBlockPDU()));
  }

  @Override
  public String toString() {
    return "TRPRequestSecurityScopesCommand{" +
            "cipher=" + cipher +
            ", domainID=" + domainID +
            ", initiator=" + initiator +
            ", nodeID=" + nodeID +
            ", desiredDuration=" + desiredDuration +
            '}';
  }
}
