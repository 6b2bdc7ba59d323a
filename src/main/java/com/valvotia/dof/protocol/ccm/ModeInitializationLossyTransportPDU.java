/*
 * Represents the CCM mode initialization for lossy transport, which wraps one initialization flags
 * record. The Adapter writes a compressed unsigned 16-bit length followed by the nested record's
 * bytes. Read requires a nonzero length and then parses the nested record from the bytes that
 * follow. Equality and hashing compare the full serialized form, nested bytes included.
 */
package com.valvotia.dof.protocol.ccm;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationInitializationPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class ModeInitializationLossyTransportPDU extends SecurityModeOfOperationInitializationPDU {

    private final CCMInitializationFlagsFormatPDU initialization;

    public ModeInitializationLossyTransportPDU(CCMInitializationFlagsFormatPDU initialization) {
        // Null is rejected because getData and write serialize the nested record unconditionally.
        if (initialization == null) {
            throw new IllegalArgumentException("initialization == null");
        }
        this.initialization = initialization;
    }

    public CCMInitializationFlagsFormatPDU getInitialization() {
        return initialization;
    }

    @Override
    public byte[] getData() {
        // The mode data is the nested record's own encoding, so its length becomes the prefix the
        // Adapter writes.
        return initialization.toBytes();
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
        } else if (obj != null && obj instanceof ModeInitializationLossyTransportPDU) {
            ModeInitializationLossyTransportPDU other = (ModeInitializationLossyTransportPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    public static ModeInitializationLossyTransportPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ModeInitializationLossyTransportPDU.class);
    }

    public static class Adapter implements PDUAdapter<ModeInitializationLossyTransportPDU> {

        @Override
        public ModeInitializationLossyTransportPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int length = reader.nextCompressedUnsigned16Bit().getValue();
            // Zero is what the lossless form writes, so it is rejected here; the nested record's
            // flags, not this length, decide how many bytes the following parse consumes.
            if (length == 0) {
                throw new MalformedBinaryException("Invalid length");
            }
            CCMInitializationFlagsFormatPDU initialization = reader.nextPDU(CCMInitializationFlagsFormatPDU.class);
            return new ModeInitializationLossyTransportPDU(initialization);
        }

        @Override
        public void write(PacketWriter writer, ModeInitializationLossyTransportPDU pdu) {
            // getData is called once, so the prefix and the bytes written come from the same
            // array; for a 5-byte record this writes length 5, then those 5 bytes.
            byte[] data = pdu.getData();
            writer.putPDU(new CompressedUnsigned16BitPDU(data.length));
            writer.putBytes(data);
        }

    }
}
