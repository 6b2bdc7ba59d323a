/*
 * A TEP no-op command identified only by its cipher. Unlike the other TEP commands, it does not
 * wrap a TEPApplicationFormatPDU. Instead, getPDU returns a NoOpPDU that carries the cipher's app
 * id itself. Equality and hashing compare the encoded bytes.
 */
package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.NoOpPDU;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class TEPNoOp extends TEPCommandApplication {
    private final CipherAlgorithm cipher;

    public TEPNoOp(CipherAlgorithm cipher) {
        this.cipher = cipher;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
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
    public int getOpcode() {
        // getPDU does not use this value.
        return 0;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        NoOpPDU pdu;
        // Repeats the cipher mapping of getAppid, but an unmatched cipher yields null instead of
        // an exception; a null cipher still throws NullPointerException.
        switch (cipher) {
            case AES:
                pdu = new NoOpPDU(new CompressedUnsigned16BitPDU(Appids.TEPv1));
                break;
            case TWOFISH:
                pdu = new NoOpPDU(new CompressedUnsigned16BitPDU(Appids.TEPv1_TWOFISH_SHA));
                break;
            case SMS4:
                pdu = new NoOpPDU(new CompressedUnsigned16BitPDU(Appids.TEPv1_SMS4_SHA));
                break;
            default:
                pdu = null;
        }
        return pdu;
    }

    @Override
    public int hashCode() {
        // Built from toBytes like equals, so no-ops that encode alike hash alike.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if ((obj != null) && (obj instanceof TEPNoOp)) {
            TEPNoOp other = (TEPNoOp) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "TEPNoOp{" +
                "cipher=" + cipher +
                '}';
    }
}
