/*
 * Models the TRP resolve-credential command: a cipher, a target domain and an identity-resolution
 * request. At construction it tries to pull a security node identifier out of the request, which
 * only works for some credential types and stages, and leaves nodeID null otherwise. getPDU wraps
 * the domain and the unchanged request in the command PDU behind the compressed application id.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.IdentityResolutionPDU;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.shared.SharedKeyResolutionRequestStage1PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionRequestStage2PDU;
import com.valvotia.dof.protocol.trp.ResolveCredentialCommandPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

/**
 * TRP resolve-credential command.
 * trp-opcode = 6
 */
public class TRPResolveCredentialCommand extends TRPCommandApplication {

    private final CipherAlgorithm cipher;

    private final DomainID domainID;

    /**
     * May be null; the getter returns null whenever getNodeID found no identifier in the request.
     */
    private final AuthenticationID nodeID;

    private final IdentityResolutionPDU request;


    /**
     * request must be non-null, because getNodeID reads its credential type here; the domain is
     * not checked until getPDU dereferences it.
     */
    public TRPResolveCredentialCommand(CipherAlgorithm cipher, DomainID domainID, IdentityResolutionPDU request) {
        this.cipher = cipher;
        this.domainID = domainID;
        this.nodeID = getNodeID(request);
        this.request = request;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public AuthenticationID getNodeID() {
        return nodeID;
    }

    public IdentityResolutionPDU getRequest() {
        return request;
    }

    @Override
    public DomainID getDomainID() {
        return domainID;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TRP_RESOLVE_CREDENTIAL;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        return null;
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return null;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        return new TRPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new ResolveCredentialCommandPDU(
                        new SecurityDomainPDU(domainID.getPDU()),
                        request)
        );
    }

    @Override
    public String toString() {
        return "TRPResolveCredentialCommand [cipher=" + cipher + ", domainID=" + domainID + ", nodeID=" + nodeID + ", request=" + request + "]";
    }

    // Only shared-key stage 1 and SRP stage 2 requests carry a security node identifier.
    private static AuthenticationID getNodeID(IdentityResolutionPDU request) {
        // Every early exit returns this null, so the caller cannot tell an unsupported type from a
        // wrong stage.
        AuthenticationID id = null;
        ObjectIdentifierPDU oidPDU = null;
        // Example: a KEY request at stage 2 returns null here, while a KEY request at stage 1 goes
        // on to the cast.
        if (request.getCredentialType() == Credentials.KEY) {
            if (request.getStage() != 1) {
                return id;
            }
            // The cast assumes that type KEY at stage 1 always comes as a
            // SharedKeyResolutionRequestStage1PDU; any other class throws a ClassCastException
            // from the constructor.
            oidPDU = SharedKeyResolutionRequestStage1PDU.class.cast(request).getSecurityNodeIdentifier().getSecurityNodeIdentifier();
        } else if (request.getCredentialType() == Credentials.PASSWORD) {
            // For PASSWORD the identifier comes at stage 2 instead; stage 1 returns null.
            if (request.getStage() != 2) {
                return id;
            }
            oidPDU = SRPResolutionRequestStage2PDU.class.cast(request).getSecurityNodeIdentifier().getSecurityNodeIdentifier();
        } else {
            // Credential types other than KEY and PASSWORD never yield an identifier.
            return id;
        }
        // This point is reached only when oidPDU has been set by one of the two supported
        // branches.
        id = AuthenticationID.create(oidPDU);
        return id;
    }
}
