package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.tep.SessionEndingPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

/**
 * SessionEnding / opcode {@code 0x06}
 *
 * Concrete Java class to represent/construct a
 * {@link SessionEndingPDU}
 * in a TEP application.
 * <p>
 * This concrete TEP command class is automatically specified to match a given
 * {@link CipherAlgorithm}.
 */
public class TEPSessionEnding extends TEPCommandApplication {

    /**
     * The cipher is the only per-instance state. The SessionEndingPDU body takes no arguments.
     */
    private final CipherAlgorithm cipher;

    public TEPSessionEnding(final CipherAlgorithm cipher) {
        this.cipher = cipher;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TEP_SESSION_ENDING;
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
        // The body carries no data, so only the appid from getAppid varies in this message.
        return new TEPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new SessionEndingPDU()
        );
    }

    @Override
    public String toString() {
        return "TEPSessionEnding{" +
                "cipher=" + cipher +
                '}';
    }
}
