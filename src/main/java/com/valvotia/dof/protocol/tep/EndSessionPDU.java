/*
 * Represents the TEP end-session message, which is encoded as the single opcode octet 0x05 with no
 * body. The Adapter writes that octet, read accepts only that exact octet, and equality and
 * hashing compare the encoding.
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

public class EndSessionPDU extends TEPCommandResponseFormatPDU {
    public static final byte OPCODE = 0x05;

    @Override
    public byte getOpCode() {
        return OPCODE;
    }

    @Override
    public int hashCode() {
        // Derived from the encoding so it stays in step with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj != null && obj instanceof EndSessionPDU) {
            final EndSessionPDU other = (EndSessionPDU) obj;
            equal = Arrays.equals(toBytes(), other.toBytes());
        }
        return equal;
    }

    public static EndSessionPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(EndSessionPDU.class);
    }

    public static class Adapter implements PDUAdapter<EndSessionPDU> {
        @Override
        public EndSessionPDU read(final PacketReader reader, final PDUContext ctx)
                throws DOFIOException {
            final int firstOctet = reader.nextByte();
            // Compares the whole octet, not just the low four bits, so 0x05 with any flag bit set
            // is rejected. For example 0x25 fails here.
            if (firstOctet != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }

            return new EndSessionPDU();
        }

        @Override
        public void write(final PacketWriter writer, final EndSessionPDU pdu) {
            // Written with no flag bits so that read's whole-octet check accepts it.
            writer.putByte(OPCODE);
        }
    }
}
