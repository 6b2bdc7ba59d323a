/*
 * Represents the CCM mode initialization for lossless transport, which carries no data. The
 * Adapter writes only a compressed unsigned 16-bit length of zero, and read accepts nothing else,
 * so any two instances serialize alike and compare equal.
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

public class ModeInitializationLosslessTransportPDU extends SecurityModeOfOperationInitializationPDU {

    /**
     * No state is held; the empty mode data comes from getData.
     */
    public ModeInitializationLosslessTransportPDU() {
    }

    @Override
    public byte[] getData() {
        // A fresh empty array is returned on each call.
        return new byte[0];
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
        } else if (obj != null && obj instanceof ModeInitializationLosslessTransportPDU) {
            ModeInitializationLosslessTransportPDU other = (ModeInitializationLosslessTransportPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "ModeInitializationLosslessTransportPDU{}";
    }

    public static ModeInitializationLosslessTransportPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ModeInitializationLosslessTransportPDU.class);
    }

    public static class Adapter implements PDUAdapter<ModeInitializationLosslessTransportPDU> {

        @Override
        public ModeInitializationLosslessTransportPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int length = reader.nextCompressedUnsigned16Bit().getValue();
            // Any nonzero length is rejected, since this mode has no initialization payload to
            // consume.
            if (length != 0) {
                throw new MalformedBinaryException("Invalid length");
            }

            return new ModeInitializationLosslessTransportPDU();
        }

        @Override
        public void write(PacketWriter writer, ModeInitializationLosslessTransportPDU pdu) {
            // The zero length is the whole encoding; nothing follows it.
            writer.putPDU(new CompressedUnsigned16BitPDU(0));
        }

    }
}
