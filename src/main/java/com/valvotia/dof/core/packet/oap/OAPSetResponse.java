/*
 * Holds the OAP reply to a set command, which carries only the provider's object ID under the set
 * opcode. getPDU wraps it in a set response PDU inside the OAP application format PDU, passing a
 * null provider ID on as null. Equality and hashing compare the encoded bytes, so two responses
 * with the same provider encoding are equal.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.SetResponsePDU;

import java.util.Arrays;

/**
 * Response to a set command, carrying the provider ID.
 */
public class OAPSetResponse extends ResponseApplication {

    private final ObjectID providerID;

    public OAPSetResponse(ObjectID providerID) {
        this.providerID = providerID;
    }

    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_SET;
    }

    public ObjectID getProviderID() {
        return providerID;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // A null provider ID produces a PDU built with null rather than a failure here.
        return new OAPApplicationFormatPDU(new SetResponsePDU(
                providerID == null ? null : providerID.getPDU()));
    }

    @Override
    public String toString() {
        return "OAPSetResponse [providerID=" + providerID + "]";
    }

    @Override
    public int hashCode() {
        // Hash of the same encoded bytes that equals compares.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        } else if ((obj != null) && obj instanceof OAPSetResponse) {
            OAPSetResponse setResponse = (OAPSetResponse) obj;

            result = Arrays.equals(this.toBytes(), setResponse.toBytes());
        }
        return result;
    }
}
