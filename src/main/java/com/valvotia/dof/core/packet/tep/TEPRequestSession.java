/*
 * Represents a TEP request for a new session. The constructor reads the desired duration, security
 * mode and initiator key request from a SessionInitiatorBlockPDU and also keeps the block itself.
 * The getters and toString use the values read at construction, while getPDU sends the kept block
 * inside a RequestConfirmPDU flagged true, with an optional security domain, under the appid
 * derived from the cipher. Neither permission getter names a permission.
 */
package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;
import com.valvotia.dof.protocol.security.SessionInitiatorBlockPDU;
import com.valvotia.dof.protocol.tep.RequestConfirmPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

/**
 * RequestSession / opcode {@code 0x01}
 *
 * Concrete Java class to represent/construct a
 * {@link RequestConfirmPDU}
 * in a TEP application, when the intention is to requesting a
 * <b>new</b> session.
 * <p>
 * This concrete TEP command class is automatically specified to match a given
 * {@link CipherAlgorithm}. This class reads the parameters of a given
 * {@link SessionInitiatorBlockPDU} at construction.
 */
public class TEPRequestSession extends TEPCommandApplication {

    private final CipherAlgorithm cipher;
    private final DomainID domain;
    private final int desiredDuration;
    private final SecurityModeOfOperationNegotiationPDU mode;
    private final KeyRequest initiatorRequest;
    /**
     * This block, not the fields read from it, is what getPDU serializes, so the two views agree
     * only while the block is left unchanged.
     */
    private final SessionInitiatorBlockPDU block;

    /**
     * block must be non-null because it is read three times here, while domain may be null. The
     * duration is copied as an int when it is read, and KeyRequest.create converts the block's raw
     * initiator request into the KeyRequest form.
     */
    public TEPRequestSession(final CipherAlgorithm cipher, final DomainID domain, final SessionInitiatorBlockPDU block) {
        this.cipher = cipher;
        this.domain = domain;
        this.desiredDuration = block.getDesiredDuration();
        this.mode = block.getDesiredSecurityMode();
        this.initiatorRequest = KeyRequest.create(block.getInitiatorRequest());
        this.block = block;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public DomainID getDomain() {
        return domain;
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
        return Opcodes.TEP_REQUEST_CONFIRM;
    }

    /**
     * This getter and getRequiredResponsePermission both return null, so no permission is named
     * for the command or for its response.
     */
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
        // The first argument is true for this new-session request. When domain is null, null is
        // passed in place of a SecurityDomainPDU, so the request carries only the flag and the
        // initiator block.
        return new TEPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestConfirmPDU(
                        true,
                        domain != null ? new SecurityDomainPDU(domain.getPDU()) : null,
                        getIBlock())
        );
    }

    public SessionInitiatorBlockPDU getIBlock() {
        return block;
    }

    @Override
    public String toString() {
        // toString leaves out the block and shows only the values read from it at construction.
        return "TEPRequestSession{" +
                "cipher=" + cipher +
                ", domain=" + domain +
                ", desiredDuration=" + desiredDuration +
                ", mode=" + mode +
                ", initiatorRequest=" + initiatorRequest +
                '}';
    }
}
