/*
 * Wraps a single OAP command/response PDU in a general application header tagged with a fixed
 * application id. The nested Adapter decodes by reading a compressed 16-bit id, rejecting anything
 * other than APPID, and then reading the nested command/response PDU. It encodes by writing APPID
 * followed by that PDU. Equality and hashing compare the serialized bytes, not object fields.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class OAPApplicationFormatPDU extends GeneralApplicationHeaderPDU {

    /**
     * Shared by getAPPID and by the adapter, which writes it and checks incoming ids against it.
     */
    public static final CompressedUnsigned16BitPDU APPID = new CompressedUnsigned16BitPDU(Appids.OAPv1);

    private final OAPCommandResponseFormatPDU commandResponse;

    public OAPApplicationFormatPDU(OAPCommandResponseFormatPDU commandResponse) {
        // Rejected up front because getApplicationData, the adapter's write and the byte-based
        // equality all dereference this field.
        if (commandResponse == null) {
            throw new IllegalArgumentException("commandResponse == null");
        }
        this.commandResponse = commandResponse;
    }

    public OAPCommandResponseFormatPDU getCommandResponse() {
        return commandResponse;
    }

    @Override
    public CompressedUnsigned16BitPDU getAPPID() {
        return APPID;
    }

    @Override
    public byte[] getApplicationData() {
        return commandResponse.toBytes();
    }

    @Override
    public String toString() {
        return "OAPApplicationFormat [commandResponse=" + commandResponse + "]";
    }

    @Override
    public int hashCode() {
        // Hashes the full serialized form so it stays consistent with equals; each call serializes
        // again.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (this == obj) {
            same = true;
        }
        else if (obj != null && obj instanceof OAPApplicationFormatPDU) {
            OAPApplicationFormatPDU other = (OAPApplicationFormatPDU) obj;
            // Two instances are equal exactly when their encodings match, so distinct nested
            // objects that serialize identically compare equal.
            same = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return same;
    }

    public static OAPApplicationFormatPDU fromBytes(byte[] bytes, PDUContext context) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(OAPApplicationFormatPDU.class, context);
    }

    public static class Adapter implements PDUAdapter<OAPApplicationFormatPDU> {

        @Override
        public OAPApplicationFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            CompressedUnsigned16BitPDU appid = reader.nextCompressedUnsigned16Bit();
            // Any other id is treated as malformed, and the nested PDU is never read.
            if (!appid.equals(APPID)) {
                throw new MalformedBinaryException("appid != 1");
            }
            OAPCommandResponseFormatPDU command = reader.nextPDU(OAPCommandResponseFormatPDU.class, context);

            return new OAPApplicationFormatPDU(command);
        }

        @Override
        public void write(PacketWriter writer, OAPApplicationFormatPDU pdu) {
            // The id must come first, because read consumes the id before the command/response
            // PDU.
            writer.putPDU(APPID);
            writer.putPDU(pdu.commandResponse);
        }

    }
}
