/*
 * Carries a TRP request-session response made of a responder key grant, an initiator key grant and
 * an authentication response block. The constructor rejects null arguments, then decodes the block
 * into a granted duration, a session security scope and two PermissionScope lists, one for the
 * initiator and one for the responder. getPDU writes the two grants' PDUs and the stored block,
 * not the decoded values. createABlock builds such a block from a scope, two permission lists and
 * a duration, so it runs before the constructor when a response is being sent.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.authentication.KeyGrant;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.AuthenticationResponseBlockPDU;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.trp.RequestSessionResponsePDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.List;

/**
 * TRP request-session response.
 * trp-opcode = 3
 */
public class TRPRequestSessionResponse extends TRPResponseApplication {

    private final CipherAlgorithm cipher;

    private final KeyGrant responderKeyGrant;

    private final KeyGrant initiatorKeyGrant;

    private final int duration;

    private final SecurityScope sessionScope;

    private final List<PermissionScope> initiatorPermissionScopes;

    /**
     * Decoded from the responder validation field of the block, whereas initiatorPermissionScopes
     * comes from the initiator field.
     */
    private final List<PermissionScope> responderPermissionScopes;

    /**
     * The block as received, kept so that serialization reproduces it rather than re-encoding the
     * decoded fields.
     */
    private final AuthenticationResponseBlockPDU ABlock;


    /**
     * All four arguments are checked before any field is set, so a failed check leaves no
     * half-built object; the ABlock message names it "block".
     */
    public TRPRequestSessionResponse(CipherAlgorithm cipher, KeyGrant responderKeyGrant, KeyGrant initiatorKeyGrant, AuthenticationResponseBlockPDU ABlock) {
        if (cipher == null) {
            throw new IllegalArgumentException("cipher == null");
        }
        if (responderKeyGrant == null) {
            throw new IllegalArgumentException("responderKeyGrant == null");
        }
        if (initiatorKeyGrant == null) {
            throw new IllegalArgumentException("initiatorKeyGrant == null");
        }
        if (ABlock == null) {
            throw new IllegalArgumentException("block == null");
        }
        this.cipher = cipher;
        this.responderKeyGrant = responderKeyGrant;
        this.initiatorKeyGrant = initiatorKeyGrant;
        this.duration = ABlock.getGrantedDuration();
        this.sessionScope = SecurityScope.create(ABlock.getSessionSecurityScope());
        // Both permission lists are validated against the same session scope PDU, so a block whose
        // validation does not match that scope fails here and not later.
        this.initiatorPermissionScopes = PermissionScope.getSecurityScopeList(ABlock.getSessionSecurityScope(), ABlock.getInitiatorValidation());
        this.responderPermissionScopes = PermissionScope.getSecurityScopeList(ABlock.getSessionSecurityScope(), ABlock.getResponderValidation());
        this.ABlock = ABlock;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public KeyGrant getResponderKeyGrant() {
        return responderKeyGrant;
    }

    public KeyGrant getInitiatorKeyGrant() {
        return initiatorKeyGrant;
    }

    public int getDuration() {
        return duration;
    }

    public SecurityScope getSessionScope() {
        return sessionScope;
    }

    public List<PermissionScope> getInitiatorPermissionScopes() {
        return initiatorPermissionScopes;
    }

    public List<PermissionScope> getResponderPermissionScopes() {
        return responderPermissionScopes;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TRP_REQUEST_SESSION;
    }

    public AuthenticationResponseBlockPDU getABlock() {
        return ABlock;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // The responder grant comes first, then the initiator grant, then the block; the
        // constructor takes the grants in this same order.
        return new TRPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestSessionResponsePDU(
                        responderKeyGrant.getPDU(),
                        initiatorKeyGrant.getPDU(),
                        ABlock)
        );
    }

    @Override
    public String toString() {
        return "TRPRequestSessionResponse{" +
                "cipher=" + cipher +
                ", responderKeyGrant=" + responderKeyGrant +
                ", initiatorKeyGrant=" + initiatorKeyGrant +
                ", duration=" + duration +
                ", sessionScope=" + sessionScope +
                ", initiatorPermissionScopes=" + initiatorPermissionScopes +
                ", responderPermissionScopes=" + responderPermissionScopes +
                ", ABlock=" + ABlock +
                '}';
    }

    /**
     * The initiator validation is placed before the responder validation, matching the
     * getInitiatorValidation and getResponderValidation reads in the constructor, so a block built
     * here decodes back into the same lists.
     */
    public static AuthenticationResponseBlockPDU createABlock(SecurityScope sessionScope, List<PermissionScope> initiatorPermissionScopes, List<PermissionScope> responderPermissionScopes, int duration) {
        return new AuthenticationResponseBlockPDU(duration, sessionScope.getPDU(),
                PermissionScope.getPermissionValidationPDU(sessionScope, initiatorPermissionScopes),
                PermissionScope.getPermissionValidationPDU(sessionScope, responderPermissionScopes));
    }
}
