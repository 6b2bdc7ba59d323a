/*
 * Models a TEP accept response that sets up a full session. It carries the same ticket,
 * confirmation, responder and authentication blocks as the augment accept, plus a
 * session-initialization block. The constructor decodes all three blocks into typed fields: the
 * optional state identifier and initial security-mode state from SBlock, the responder key request
 * from RBlock, and the duration, scope and per-side permission scopes from ABlock. The static
 * create methods build those blocks from typed values, and getPDU sends the stored blocks back
 * out.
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
import com.valvotia.dof.protocol.security.SecurityModeOfOperationInitializationPDU;
import com.valvotia.dof.protocol.security.SessionResponderBlockPDU;
import com.valvotia.dof.protocol.tep.AcceptPDU;
import com.valvotia.dof.protocol.tep.SessionInitializationPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.List;

public class TEPAcceptSession extends TEPResponseApplication {
    private final CipherAlgorithm cipher;

    private final KeyGrant initiatorTicket;

    private final byte[] ticketConfirmation;

    /**
     * Boxed so that an absent identifier can stay null.
     */
    private final Integer stateIdentifier;

    private final SecurityModeOfOperationInitializationPDU initialState;

    private final KeyRequest responderRequest;

    private final int grantedDuration;

    private final SecurityScope sessionScope;

    private final List<PermissionScope> initiatorPermissionScopes;

    private final List<PermissionScope> responderPermissionScopes;

    private final SessionResponderBlockPDU RBlock;

    /**
     * RBlock, ABlock and SBlock are all dereferenced in the constructor, so none may be null.
     */
    private final AuthenticationResponseBlockPDU ABlock;

    private final SessionInitializationPDU SBlock;

    public TEPAcceptSession(
            CipherAlgorithm cipher,
            KeyGrant initiatorTicket,
            byte[] ticketConfirmation,
            SessionResponderBlockPDU RBlock,
            AuthenticationResponseBlockPDU ABlock,
            SessionInitializationPDU SBlock
    ) {
        this.cipher = cipher;
        this.initiatorTicket = initiatorTicket;
        this.ticketConfirmation = ticketConfirmation;
        // The state identifier is optional in the block, and when present its compressed value is
        // unwrapped. For example, createSBlock(7, state) yields a block whose
        // getStateIdentifier().getValue() is 7, and 7 is stored here.
        this.stateIdentifier = SBlock.getStateIdentifier() != null ? SBlock.getStateIdentifier().getValue() : null;
        this.initialState = SBlock.getInitialState();
        this.responderRequest = KeyRequest.create(RBlock.getResponderRequest());
        this.grantedDuration = ABlock.getGrantedDuration();
        this.sessionScope = SecurityScope.create(ABlock.getSessionSecurityScope());
        // As in the augment accept, both lists use the one session scope and differ only in which
        // side's validation is read.
        this.initiatorPermissionScopes = PermissionScope.getSecurityScopeList(ABlock.getSessionSecurityScope(), ABlock.getInitiatorValidation());
        this.responderPermissionScopes = PermissionScope.getSecurityScopeList(ABlock.getSessionSecurityScope(), ABlock.getResponderValidation());
        this.RBlock = RBlock;
        this.ABlock = ABlock;
        this.SBlock = SBlock;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public Integer getStateIdentifier() {
        return stateIdentifier;
    }

    public SecurityModeOfOperationInitializationPDU getInitialState() {
        return initialState;
    }

    public KeyRequest getResponderRequest() {
        return responderRequest;
    }

    public KeyGrant getInitiatorTicket() {
        return initiatorTicket;
    }

    public byte[] getTicketConfirmation() {
        // Returns the stored array itself, not a copy.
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

    public SessionResponderBlockPDU getRBlock() {
        return RBlock;
    }

    public AuthenticationResponseBlockPDU getABlock() {
        return ABlock;
    }

    public SessionInitializationPDU getSBlock() {
        return SBlock;
    }

    @Override
    public int getOpcode() {
        // Same opcode as the augment accept and the confirm ack; only the body PDU differs.
        return Opcodes.TEP_ACCEPT_CONFIRM_ACK;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // AcceptPDU takes SBlock before RBlock and ABlock, an order unlike the constructor's
        // parameters. Keep the positions matching if either signature changes.
        return new TEPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new AcceptPDU(
                        initiatorTicket.getPDU(),
                        ticketConfirmation,
                        SBlock,
                        RBlock,
                        ABlock
                )
        );
    }

    @Override
    public String toString() {
        // The raw blocks are not printed, only their decoded fields.
        return "TEPAcceptSession{" +
                "cipher=" + cipher +
                ", initiatorTicket=" + initiatorTicket +
                ", ticketConfirmation=" + BinaryUtil.bytesToHexString(ticketConfirmation) +
                ", stateIdentifier=" + stateIdentifier +
                ", initialState=" + initialState +
                ", responderRequest=" + responderRequest +
                ", grantedDuration=" + grantedDuration +
                ", sessionScope=" + sessionScope +
                ", initiatorPermissionScopes=" + initiatorPermissionScopes +
                ", responderPermissionScopes=" + responderPermissionScopes +
                '}';
    }

    public static SessionResponderBlockPDU createRBlock(KeyRequest responderRequest) {
        return new SessionResponderBlockPDU(responderRequest.getPDU());
    }

    public static AuthenticationResponseBlockPDU createABlock(
            SecurityScope sessionScope,
            List<PermissionScope> initiatorPermissionScopes,
            List<PermissionScope> responderPermissionScopes,
            int duration
    ) {
        // Uses the same TRP builder as the augment accept, so both TEP accept types produce the
        // same authentication block for the same input.
        return TRPRequestSessionResponse.createABlock(sessionScope, initiatorPermissionScopes, responderPermissionScopes, duration);
    }

    public static SessionInitializationPDU createSBlock(Integer stateIdentifier, SecurityModeOfOperationInitializationPDU initialState) {
        // A null identifier gives a block without one, which the constructor maps back to null.
        // Any other value is wrapped as a compressed unsigned 32-bit PDU.
        return new SessionInitializationPDU(stateIdentifier == null ? null : new CompressedUnsigned32BitPDU(stateIdentifier), initialState);
    }
}
