/*
 * A TEP command that ends a session. It holds only the cipher, which selects the app id, and it
 * encodes an empty EndSessionPDU under that id. No permission is required on either side.
 */
package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.tep.EndSessionPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public class TEPEndSession extends TEPCommandApplication {
    private final CipherAlgorithm cipher;

    public TEPEndSession(CipherAlgorithm cipher) {
        this.cipher = cipher;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TEP_END_SESSION;
    }

    @Override
    public Permission getRequiredCommandPermission() {
        // Null in both permission methods, as in TEPConfirm and TEPNoOp.
        return null;
    }

    @Override
    public Permission getRequiredResponsePermission() {
        return null;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // The cipher check in getAppid happens here, so an unsupported cipher throws only when the
        // PDU is built.
        return new TEPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new EndSessionPDU()
        );
    }

    @Override
    public String toString() {
        return "TEPEndSession{" +
                "cipher=" + cipher +
                '}';
    }
}
