/*
 * Holds the OAP reply to a register command: the provider's object ID and a sequence number, sent
 * under the register opcode. getPDU passes a null provider ID on as null and passes the sequence
 * unchanged into the register response PDU. Equality and hashing use the encoded bytes.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.RegisterResponsePDU;

import java.util.Arrays;

/**
 * <p>
 * Response to {@link OAPRegisterCommand}, carrying the provider ID and a
 * sequence number.
 * </p>
 */
public class OAPRegisterResponse extends ResponseApplication {

    private final ObjectID providerID;
    private final int sequence;

    public OAPRegisterResponse(ObjectID providerID, int sequence) {
        this.providerID = providerID;
        this.sequence = sequence;
    }

    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_REGISTER;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        return new OAPApplicationFormatPDU(new RegisterResponsePDU(
                providerID == null ? null : providerID.getPDU(), sequence));
    }

    @Override
    public String toString() {
        return ("OAPRegisterResponse [providerID=" + providerID + ", sequence=" + sequence + "]");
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
        } else if ((obj != null) && obj instanceof OAPRegisterResponse) {
            OAPRegisterResponse registerResponse = (OAPRegisterResponse) obj;

            result = Arrays.equals(this.toBytes(), registerResponse.toBytes());
        }
        return result;
    }
}
