/*
 * Carries a TEP rejection: the opcode octet 0, a one-byte error code, and optional error data that
 * runs to the end of the input. The Adapter writes these three in order, and read takes everything
 * left in the reader as the data, so this PDU must come last in its buffer. Equality and hashing
 * compare the serialized bytes.
 */
package com.valvotia.dof.protocol.tep;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

public class RejectPDU extends TEPCommandResponseFormatPDU {
    public static final byte OPCODE = 0x00;

    private final short errorCode;
    private final byte[] errorData;

    /**
     * The error code must fit one unsigned octet, 0 to 255. Null error data becomes an empty
     * array, so getErrorData never returns null and write always has bytes to emit.
     */
    public RejectPDU(final short errorCode, final byte[] errorData) {
        if (errorCode < 0 || errorCode > 255)
            throw new IllegalArgumentException("errorCode < 0 || errorCode > 0xFF");

        byte[] bs = errorData;
        if (bs == null) {
            bs = new byte[0];
        }

        this.errorCode = errorCode;
        this.errorData = bs;
    }

    public short getErrorCode() {
        return errorCode;
    }

    public byte[] getErrorData() {
        return errorData;
    }

    @Override
    public byte getOpCode() {
        return OPCODE;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj != null && obj instanceof RejectPDU) {
            final RejectPDU other = (RejectPDU) obj;
            equal = Arrays.equals(toBytes(), other.toBytes());
        }
        return equal;
    }

    public static RejectPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RejectPDU.class);
    }

    public static class Adapter implements PDUAdapter<RejectPDU> {
        @Override
        public RejectPDU read(final PacketReader reader, final PDUContext ctx)
                throws DOFIOException {
            final int opCode = reader.nextByte();
            // The whole octet must be 0; any flag bit set makes it invalid.
            if (opCode != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }

            // Read unsigned so values from 128 to 255 come back positive and pass the
            // constructor's range check. For example, the octet 0xC8 gives 200.
            final short errorCode = reader.nextUnsignedByte();

            // No length prefix: the rest of the input is the data, and an empty remainder yields
            // empty data.
            final byte[] errorData = reader.getRemaining();

            return new RejectPDU(errorCode, errorData);
        }

        @Override
        public void write(final PacketWriter writer, final RejectPDU pdu) {
            writer.putByte(OPCODE);
            // The error code goes out as a single octet, matching nextUnsignedByte in read.
            writer.putByte(pdu.errorCode);
            writer.putBytes(pdu.errorData);
        }
    }
}
