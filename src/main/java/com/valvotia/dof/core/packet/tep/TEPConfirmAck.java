/*
 * The TEP acknowledgement of a confirm: a response with an empty ConfirmACKPDU body, identified by
 * its cipher-derived app id and the accept/confirm-ack opcode.
 */
package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.tep.ConfirmACKPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public class TEPConfirmAck extends TEPResponseApplication {
    private final CipherAlgorithm cipher;

    public TEPConfirmAck(CipherAlgorithm cipher) {
        this.cipher = cipher;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    @Override
    public int getOpcode() {
        // Shared with both accept responses; only the empty ConfirmACKPDU body sets this one
        // apart.
        return Opcodes.TEP_ACCEPT_CONFIRM_ACK;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // Nothing beyond the app id is encoded.
        return new TEPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new ConfirmACKPDU()
        );
    }

    @Override
    public String toString() {
        return "TEPConfirmAck{" +
                "cipher=" + cipher +
                '}';
    }
}
