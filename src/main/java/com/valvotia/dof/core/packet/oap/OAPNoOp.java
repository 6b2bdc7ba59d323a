/*
 * A fixed OAP command with no fields of its own: the app id, the opcode and the PDU never vary, so
 * every instance encodes to the same bytes. Because equality and hashing both use those bytes, all
 * instances compare equal.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.NoOpPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * <p>
 * OAP no-operation command. Carries no data and requires no permissions.
 * </p>
 */
public class OAPNoOp extends CommandApplication {
    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return 0;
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
        // A new PDU is built on each call. Its compressed 16-bit value is always 1, so the
        // encoding is the same for every instance.
        return new NoOpPDU(new CompressedUnsigned16BitPDU(1));
    }

    @Override
    public int hashCode() {
        // Hashes the bytes from the inherited toBytes, so it agrees with equals below.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        }
        else if ((obj != null) && obj instanceof OAPNoOp) {
            OAPNoOp noop = (OAPNoOp) obj;

            result = Arrays.equals(this.toBytes(), noop.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return ("OAPNoOp{" + "}");
    }
}
