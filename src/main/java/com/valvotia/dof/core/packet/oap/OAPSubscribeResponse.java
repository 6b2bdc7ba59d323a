/*
 * Holds the reply to an OAP subscribe: the providing object's ID, a sequence number and the raw
 * value-list bytes, tagged with the same OAPv1 app id and subscribe opcode as the command. getPDU
 * wraps these into a SubscribeResponsePDU inside the OAP format. equals and hashCode compare the
 * resulting bytes.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.SubscribeResponsePDU;
import com.valvotia.dof.protocol.oap.ValueListPDU;

import java.util.Arrays;

public class OAPSubscribeResponse extends ResponseApplication {
    private final ObjectID providerID;

    private final int sequence;

    /**
     * Kept as the caller's array; it must not be null, because getData and toString read its
     * length.
     */
    private final byte[] data;

    public OAPSubscribeResponse(ObjectID providerID, int sequence, byte[] data) {
        this.providerID = providerID;
        this.sequence = sequence;
        this.data = data;
    }

    @Override
    public short getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public int getOpcode() {
        return Opcodes.OAPv1_SUBSCRIBE;
    }

    public ObjectID getProviderID() {
        return providerID;
    }

    public int getSequence() {
        return sequence;
    }

    public byte[] getData() {
        // Returns a copy, so callers cannot change the stored bytes through the result.
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        return new OAPApplicationFormatPDU(
                new SubscribeResponsePDU(
                        providerID == null ? null : providerID.getPDU(),
                        sequence,
                        new ValueListPDU(data)
                )
        );
    }

    @Override
    public String toString() {
        return "OAPSubscribeResponse [providerID=" + providerID
                + ", sequence=" + sequence + ", data=" + data.length + "bytes]";
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if ((obj != null) && (obj instanceof OAPSubscribeResponse)) {
            OAPSubscribeResponse other = (OAPSubscribeResponse) obj;
            // Equality compares encoded bytes, as in the subscribe command.
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }
}
