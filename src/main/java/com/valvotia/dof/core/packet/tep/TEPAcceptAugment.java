/*
 * Models a TEP accept response for an augment exchange. The caller supplies the cipher, the
 * initiator's ticket and its confirmation bytes, plus a responder block and an authentication
 * response block, which createRBlock and createABlock can build. The constructor decodes those
 * blocks into a key request, a granted duration, a session scope and two permission-scope lists,
 * so the getters need no further parsing. getPDU sends the stored blocks themselves, not the
 * decoded values; the two views match because every field is final and set once.
 */
package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.packet.trp.TRPRequestSessionResponse;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.authentication.KeyGrant;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.AuthenticationResponseBlockPDU;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SessionResponderBlockPDU;
import com.valvotia.dof.protocol.tep.AcceptAugmentPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.List;

public class TEPAcceptAugment extends TEPResponseApplication {
    private final CipherAlgorithm cipher;

    private final KeyGrant initiatorTicket;

    /**
     * getTicketConfirmation returns this array as is, and getPDU sends it unchanged.
     */
    private final byte[] ticketConfirmation;

    private final KeyRequest responderRequest;

    private final int grantedDuration;

    private final SecurityScope sessionScope;

    private final List<PermissionScope> initiatorPermissionScopes;

    private final List<PermissionScope> responderPermissionScopes;

    /**
     * Both blocks are dereferenced in the constructor, so neither may be null.
     */
    private final SessionResponderBlockPDU RBlock;

    private final AuthenticationResponseBlockPDU ABlock;

    public TEPAcceptAugment(
            CipherAlgorithm cipher,
            KeyGrant initiatorTicket,
            byte[] ticketConfirmation,
            SessionResponderBlockPDU RBlock,
            AuthenticationResponseBlockPDU ABlock
    ) {
        this.cipher = cipher;
        this.initiatorTicket = initiatorTicket;
        this.ticketConfirmation = ticketConfirmation;
        this.responderRequest = KeyRequest.create(RBlock.getResponderRequest());
        this.grantedDuration = ABlock.getGrantedDuration();
        this.sessionScope = SecurityScope.create(ABlock.getSessionSecurityScope());
        // Both permission lists are read against the same session security scope. They differ only
        // in taking the initiator's or the responder's validation from ABlock.
        this.initiatorPermissionScopes = PermissionScope.getSecurityScopeList(ABlock.getSessionSecurityScope(), ABlock.getInitiatorValidation());
        this.responderPermissionScopes = PermissionScope.getSecurityScopeList(ABlock.getSessionSecurityScope(), ABlock.getResponderValidation());
        this.RBlock = RBlock;
        this.ABlock = ABlock;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public KeyRequest getResponderRequest() {
        return responderRequest;
    }

    public KeyGrant getInitiatorTicket() {
        return initiatorTicket;
    }

    public byte[] getTicketConfirmation() {
        return ticketConfirmation;
    }

    public int getGrantedDuration() {
        return grantedDuration;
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
        // Shares this opcode with TEPAcceptSession and TEPConfirmAck; the three differ in the body
        // PDU they build, here AcceptAugmentPDU.
        return Opcodes.TEP_ACCEPT_CONFIRM_ACK;
    }

    public AuthenticationResponseBlockPDU getABlock() {
        return ABlock;
    }

    public SessionResponderBlockPDU getRBlock() {
        return RBlock;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // Unlike TEPAcceptSession, the body carries no session-initialization block: only the
        // ticket, confirmation, RBlock and ABlock.
        return new TEPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new AcceptAugmentPDU(
                        initiatorTicket.getPDU(),
                        ticketConfirmation,
                        RBlock,
                        ABlock
                )
        );
    }

    @Override
    public String toString() {
        return "TEPAcceptAugment{" +
                "cipher=" + cipher +
                ", initiatorTicket=" + initiatorTicket +
                ", ticketConfirmation=" + BinaryUtil.bytesToHexString(ticketConfirmation) +
                ", responderRequest=" + responderRequest +
                ", grantedDuration=" + grantedDuration +
                ", sessionScope=" + sessionScope +
                ", initiatorPermissionScopes=" + initiatorPermissionScopes +
                ", responderPermissionScopes=" + responderPermissionScopes +
                '}';
    }

    public static AuthenticationResponseBlockPDU createABlock(
            SecurityScope sessionScope,
            List<PermissionScope> initiatorPermissionScopes,
            List<PermissionScope> responderPermissionScopes,
            int duration
    ) {
        // Delegates to the TRP session-response builder, so TEP and TRP accept responses build
        // this block the same way.
        return TRPRequestSessionResponse.createABlock(sessionScope, initiatorPermissionScopes, responderPermissionScopes, duration);
    }

    public static SessionResponderBlockPDU createRBlock(KeyRequest responderRequest) {
        // Wraps the key request's own PDU; the constructor's KeyRequest.create call reads it back.
        return new SessionResponderBlockPDU(responderRequest.getPDU());
    }
}
