/*
 * Models the TRP request-session command sent to one non-broadcast domain, built from an initiator
 * block and a responder block. The constructor rejects a null or broadcast domain before it
 * assigns anything, then decodes the blocks into key requests, a desired duration and a negotiated
 * security mode, and keeps both raw blocks for getPDU. Equality and hashing are both based on the
 * serialized bytes from toBytes, so two commands match exactly when they encode to the same bytes.
 * The static createRBlock helper builds a responder block from a KeyRequest for callers that are
 * assembling a new command.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;
import com.valvotia.dof.protocol.security.SessionInitiatorBlockPDU;
import com.valvotia.dof.protocol.security.SessionResponderBlockPDU;
import com.valvotia.dof.protocol.trp.RequestSessionCommandPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * TRP request-session command.
 * trp-opcode = 3
 */
public class TRPRequestSessionCommand extends TRPCommandApplication {

    private final CipherAlgorithm cipher;

    private final DomainID domainID;

    /**
     * Decoded from RBlock at construction; its getter gives the parsed form, and getRBlock gives
     * the raw block.
     */
    private final KeyRequest responderRequest;

    private final int desiredDuration;

    private final SecurityModeOfOperationNegotiationPDU mode;

    private final KeyRequest initiatorRequest;

    /**
     * Keeps the received initiator block so getPDU can write it out unchanged; the three fields
     * above are decoded from it.
     */
    private final SessionInitiatorBlockPDU IBlock;

    /**
     * Stored together with responderRequest so that serialization uses the block as received and
     * not a rebuilt one.
     */
    private final SessionResponderBlockPDU RBlock;


    /**
     * TRPRequestSessionCommand constructor.
     * @param cipher is the cipher the command was received with
     * @param domainID is the targeted domain (cannot be the broadcast domain)
     * @param IBlock is the initiator block field
     * @param RBlock is the responder block field
     *
     * @throws IllegalArgumentException if domainID == null
     * @throws IllegalArgumentException if domainID.isBroadcast()
     */
    public TRPRequestSessionCommand(CipherAlgorithm cipher, DomainID domainID, SessionInitiatorBlockPDU IBlock, SessionResponderBlockPDU RBlock) {
        if (domainID == null) {
            throw new IllegalArgumentException("domainID == null");
        }
        if (domainID.isBroadcast()) {
            throw new IllegalArgumentException("domainID.isBroadcast()");
        }
        // The blocks themselves are not null-checked: a null RBlock or IBlock throws a
        // NullPointerException on the next lines, after the domain checks have passed.
        this.cipher = cipher;
        this.domainID = domainID;
        // Each KeyRequest is decoded once here, so the getters do no parsing work later.
        this.responderRequest = KeyRequest.create(RBlock.getResponderRequest());
        this.desiredDuration = IBlock.getDesiredDuration();
        this.mode = IBlock.getDesiredSecurityMode();
        this.initiatorRequest = KeyRequest.create(IBlock.getInitiatorRequest());
        this.IBlock = IBlock;
        this.RBlock = RBlock;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    @Override
    public DomainID getDomainID() {
        return domainID;
    }

    public KeyRequest getResponderRequest() {
        return responderRequest;
    }

    public int getDesiredDuration() {
        return desiredDuration;
    }

    public SecurityModeOfOperationNegotiationPDU getMode() {
        return mode;
    }

    public KeyRequest getInitiatorRequest() {
        return initiatorRequest;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TRP_REQUEST_SESSION;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        return null;
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return null;
    }

    public SessionInitiatorBlockPDU getIBlock() {
        return IBlock;
    }

    public SessionResponderBlockPDU getRBlock() {
        return RBlock;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // The responder block is written before the initiator block, the opposite of the
        // constructor's parameter order; changing this order changes the wire form.
        return new TRPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestSessionCommandPDU(
                        new SecurityDomainPDU(domainID.getPDU()),
                        RBlock,
                        IBlock));
    }

    /**
     * Derived from the serialized bytes so it stays consistent with equals, but each call
     * serializes the whole command again.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(this.toBytes());
    }

    /**
     * Two commands are equal when their toBytes arrays match, so values that toBytes does not
     * encode have no effect on equality.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof TRPRequestSessionCommand) {
            TRPRequestSessionCommand other = TRPRequestSessionCommand.class.cast(obj);
            result = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "TRPRequestSessionCommand{" +
                "cipher=" + cipher +
                ", domainID=" + domainID +
                ", responderRequest=" + responderRequest +
                ", desiredDuration=" + desiredDuration +
                ", mode=" + mode +
                ", initiatorRequest=" + initiatorRequest +
                ", IBlock=" + IBlock +
                ", RBlock=" + RBlock +
                '}';
    }

    /**
     * create a responder block from a KeyRequest.
     * @param responderRequest the responder's key request
     * @return a RBlock based on the responderRequest
     */
    public static SessionResponderBlockPDU createRBlock(KeyRequest responderRequest) {
        // The result can be passed as RBlock to the constructor, which decodes it back into
        // responderRequest.
        return new SessionResponderBlockPDU(
                responderRequest.getPDU());
    }
}
