/*
 * Holds the fieldless OAP response to an open command. It shares the open opcode with
 * OAPOpenCommand and encodes an empty open response PDU inside the OAP application format PDU.
 * Every instance therefore encodes the same way, and because equality is decided by the encoded
 * bytes, all instances compare equal.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.OpenResponsePDU;

import java.util.Arrays;

/**
 * Response to a session open request.
 */
public class OAPOpenResponse extends ResponseApplication {
    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_OPEN;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        return new OAPApplicationFormatPDU(new OpenResponsePDU());
    }

    @Override
    public int hashCode() {
        // Hash of the encoded bytes, consistent with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        }
        else if ((obj != null) && obj instanceof OAPOpenResponse) {
            OAPOpenResponse response = (OAPOpenResponse) obj;

            result = Arrays.equals(this.toBytes(), response.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return ("OAPOpenResponse{" + "}");
    }
}
