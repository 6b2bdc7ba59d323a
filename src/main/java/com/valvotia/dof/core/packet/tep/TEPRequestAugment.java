package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;
import com.valvotia.dof.protocol.security.SessionInitiatorBlockPDU;
import com.valvotia.dof.protocol.tep.RequestConfirmPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

/**
 * RequestAugment / opcode {@code 0x01}
 *
 * Concrete Java class to represent/construct a
 * {@link RequestConfirmPDU}
 * in a TEP application, when the intention is to requesting an
 * <b>augment</b> of an existing session.
 * <p>
 * This concrete TEP command class is automatically specified to match a given
 * {@link CipherAlgorithm}. This class reads the parameters of a given
 * {@link SessionInitiatorBlockPDU} at construction.
 */
public class TEPRequestAugment extends TEPCommandApplication {

    private final CipherAlgorithm cipher;
    private final int desiredDuration;
    private final SecurityModeOfOperationNegotiationPDU mode;
    private final KeyRequest initiatorRequest;
    private final SessionInitiatorBlockPDU block;

    /**
     * The block must be non-null. Duration, mode and initiator request are read from it once here,
     * while getPDU sends the block itself.
     */
    public TEPRequestAugment(final CipherAlgorithm cipher, final SessionInitiatorBlockPDU block) {
        this.cipher = cipher;
        this.desiredDuration = block.getDesiredDuration();
        this.mode = block.getDesiredSecurityMode();
        this.initiatorRequest = KeyRequest.create(block.getInitiatorRequest());
        this.block = block;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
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
        // The same opcode is used for a new-session request; the first flag of RequestConfirmPDU
        // tells the two apart.
        return Opcodes.TEP_REQUEST_CONFIRM;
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
        // false marks this as an augment of an existing session, and no security domain is sent
        // with it.
        return new TEPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RequestConfirmPDU(false, null, getIBlock())
        );
    }

    /**
     * Returns the block instance given to the constructor, not a copy.
     */
    public SessionInitiatorBlockPDU getIBlock() {
        return block;
    }

    @Override
    public String toString() {
        return "TEPRequestAugment{" +
                "cipher=" + cipher +
                ", desiredDuration=" + desiredDuration +
                ", mode=" + mode +
                ", initiatorRequest=" + initiatorRequest +
                '}';
    }
}
