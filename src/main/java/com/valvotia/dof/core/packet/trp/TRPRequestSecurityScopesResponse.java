/*
 * Carries a TRP request-security-scopes response made of the initiator's key grant and an
 * initialization block that holds a node security scope, permission validation data and a granted
 * duration. The constructor decodes the block once into a SecurityScope, a PermissionScope list
 * and an int duration, and the getters return these decoded values. The block is also kept, and
 * getPDU writes that stored block back out rather than rebuilding it from the decoded values.
 * createBlockPDU works in the other direction: a sender builds the block from a scope, permissions
 * and duration, then passes it to the constructor together with the key grant.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.authentication.KeyGrant;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesInitializationBlockPDU;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesResponsePDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.List;

/**
 * TRP request-security-scopes response.
 * trp-opcode = 4
 */
public class TRPRequestSecurityScopesResponse extends TRPResponseApplication {

    private final CipherAlgorithm cipher;

    /**
     * Not null-checked; getPDU calls getPDU on it, so a null grant fails only at serialization.
     */
    private final KeyGrant initiatorKeyGrant;

    private final SecurityScope nodeScope;

    private final List<PermissionScope> permissionScopes;

    private final int grantedDuration;

    /**
     * Kept so that getPDU can emit this block as is; the decoded fields above are for reading
     * only.
     */
    private final RequestSecurityScopesInitializationBlockPDU blockPDU;


    /**
     * blockPDU must be non-null because it is dereferenced straight away; the cipher and key grant
     * are stored unchecked.
     */
    public TRPRequestSecurityScopesResponse(CipherAlgorithm cipher, KeyGrant initiatorKeyGrant, RequestSecurityScopesInitializationBlockPDU blockPDU) {
        this.cipher = cipher;
        this.initiatorKeyGrant = initiatorKeyGrant;
        this.nodeScope = SecurityScope.create(blockPDU.getNodeSecurityScope());
        // The validation data is interpreted against the same node scope PDU that produced
        // nodeScope, so the two always come from one block.
        this.permissionScopes = PermissionScope.getSecurityScopeList(blockPDU.getNodeSecurityScope(), blockPDU.getValidation());
        this.grantedDuration = blockPDU.getGrantedDuration();
        this.blockPDU = blockPDU;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public KeyGrant getInitiatorKeyGrant() {
        return initiatorKeyGrant;
    }

    public SecurityScope getNodeScope() {
        return nodeScope;
    }

    public List<PermissionScope> getScopeList() {
        return permissionScopes;
    }

    public int getGrantedDuration() {
        return grantedDuration;
    }

    public RequestSecurityScopesInitializationBlockPDU getBlockPDU() {
        return blockPDU;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TRP_REQUEST_SECURITY_SCOPES;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // The key grant goes before the initialization block, mirroring
        // RequestSecurityScopesResponsePDU's constructor.
        return new TRPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestSecurityScopesResponsePDU(
                        initiatorKeyGrant.getPDU(),
                        blockPDU)
        );
    }

    @Override
    public String toString() {
        return "TRPRequestSecurityScopesResponse{" +
                "cipher=" + cipher +
                ", initiatorKeyGrant=" + initiatorKeyGrant +
                ", nodeScope=" + nodeScope +
                ", permissionScopes=" + permissionScopes +
                ", grantedDuration=" + grantedDuration +
                ", blockPDU=" + blockPDU +
                '}';
    }

    /**
     * The duration is the last argument here but the first one passed to the PDU constructor, and
     * the permission list is turned into validation data against nodeScope so that the receiving
     * constructor can decode it again with the same scope.
     */
    public static RequestSecurityScopesInitializationBlockPDU createBlockPDU(SecurityScope nodeScope, List<PermissionScope> permissionScopes, int grantedDuration) {
        return new RequestSecurityScopesInitializationBlockPDU(
                grantedDuration,
                nodeScope.getPDU(),
                PermissionScope.getPermissionValidationPDU(nodeScope, permissionScopes)
        );
    }
}
