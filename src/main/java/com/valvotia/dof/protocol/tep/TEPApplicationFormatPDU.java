/*
 * Models a TEP application message as an application identifier plus a nested command or response
 * PDU. The Adapter parses it by reading the compressed identifier, rejecting any value other than
 * the three accepted TEPv1 identifiers, and then reading the nested PDU. Writing emits the same
 * two parts in the same order. Equality and hashing both work on the full serialized bytes.
 */
package com.valvotia.dof.protocol.tep;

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

/**
 * TEP application format: a TEP APPID followed by a TEP command or response.
 */
public class TEPApplicationFormatPDU extends GeneralApplicationHeaderPDU {
    public final CompressedUnsigned16BitPDU appid; // 0x80, 0x84, or 0x87
    private final TEPCommandResponseFormatPDU commandResponse;

    /**
     * Only nulls are rejected here; the identifier value is checked only when parsing through the
     * Adapter.
     */
    public TEPApplicationFormatPDU(CompressedUnsigned16BitPDU appid, TEPCommandResponseFormatPDU commandResponse) {
        if (appid == null)
            throw new IllegalArgumentException("appid == null");
        if (commandResponse == null)
            throw new IllegalArgumentException("commandResponse == null");
        this.appid = appid;
        this.commandResponse = commandResponse;
    }

    public TEPCommandResponseFormatPDU getCommandResponse() {
        return commandResponse;
    }

    @Override
    public CompressedUnsigned16BitPDU getAPPID() {
        return appid;
    }

    @Override
    public byte[] getApplicationData() {
        // Holds just the serialized command or response, since getAPPID supplies the identifier
        // separately.
        return commandResponse.toBytes();
    }

    @Override
    public int hashCode() {
        // Hashes the encoded bytes, so objects that are equal by encoding also share a hash code.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof TEPApplicationFormatPDU) {
            TEPApplicationFormatPDU other = (TEPApplicationFormatPDU) obj;
            // Two PDUs are equal exactly when their encodings match byte for byte, whatever their
            // object identity.
            result = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "TEPApplicationFormat [commandResponse=" + commandResponse + "]";
    }

    public static TEPApplicationFormatPDU fromBytes(byte[] bytes, PDUContext context) throws BinaryFormatException {
        // Wraps the whole array in a reader and hands parsing of this type to its nextPDU, passing
        // the context on.
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(TEPApplicationFormatPDU.class, context);
    }

    // format from TEP spec
    public static class Adapter implements PDUAdapter<TEPApplicationFormatPDU> {

        @Override
        public TEPApplicationFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            CompressedUnsigned16BitPDU appid = reader.nextCompressedUnsigned16Bit();
            // The identifier is checked before the nested PDU is read, so an unknown value fails
            // at once with MalformedBinaryException.
            if (appid.getValue() != Appids.TEPv1 && appid.getValue() != Appids.TEPv1_TWOFISH_SHA && appid.getValue() != Appids.TEPv1_SMS4_SHA)
                throw new MalformedBinaryException("Invalid TEP appid: " + appid.getValue());
            TEPCommandResponseFormatPDU command = reader.nextPDU(TEPCommandResponseFormatPDU.class, context);
            return new TEPApplicationFormatPDU(appid, command);
        }

        @Override
        public void write(PacketWriter writer, TEPApplicationFormatPDU pdu) {
            // The identifier must come first, matching the order that read expects.
            writer.putPDU(pdu.appid);
            writer.putPDU(pdu.commandResponse);
        }

    }

}
