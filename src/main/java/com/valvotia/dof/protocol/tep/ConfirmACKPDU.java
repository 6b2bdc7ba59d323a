/*
 * Represents the TEP confirm acknowledgement, whose whole encoding is one octet: opcode 0x01 in
 * the low four bits with the 0x20 flag set. The Adapter writes that octet, and read checks the
 * opcode and the flag and builds an instance with no fields.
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

public class ConfirmACKPDU extends TEPCommandResponseFormatPDU {
    /**
     * Shares 0x01 with the accept PDUs; the 0x20 flag in the first octet is what marks this
     * message.
     */
    public static final byte OPCODE = 0x01;

    @Override
    public byte getOpCode() {
        return OPCODE;
    }

    @Override
    public int hashCode() {
        // Derived from the encoding to stay in step with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj != null && obj instanceof ConfirmACKPDU) {
            final ConfirmACKPDU other = (ConfirmACKPDU) obj;
            equal = Arrays.equals(toBytes(), other.toBytes());
        }
        return equal;
    }

    public static ConfirmACKPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ConfirmACKPDU.class);
    }

    public static class Adapter implements PDUAdapter<ConfirmACKPDU> {
        @Override
        public ConfirmACKPDU read(final PacketReader reader, final PDUContext ctx)
                throws DOFIOException {
            final int firstOctet = reader.nextByte();
            final boolean cFlag = (firstOctet & 0x20) != 0;
            final int opCode = (firstOctet & 0x0F);
            // Requires the flag to be set, the opposite of the accept check: 0x21 passes and 0x01
            // fails.
            if (opCode != OPCODE || !cFlag) {
                throw new MalformedBinaryException("Invalid Packet");
            }

            return new ConfirmACKPDU();
        }

        @Override
        public void write(final PacketWriter writer, final ConfirmACKPDU pdu) {
            // (0x01 << 5) is 0x20, so the octet written is 0x21, the flag plus the opcode.
            writer.putByte((0x01 << 5) | OPCODE);
        }
    }
}
