/*
 * Represents the TEP session-ending command, which has no fields, so its whole encoding is the
 * single opcode byte 0x6. The Adapter checks and consumes that byte on read and emits it on write.
 * Every instance encodes the same way, so any two instances are equal and share one hash.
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

public class SessionEndingPDU extends TEPCommandResponseFormatPDU {
    public static final byte OPCODE = 0x6;

    @Override
    public byte getOpCode() {
        return OPCODE;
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
		} else if (obj != null && obj instanceof SessionEndingPDU) {
			SessionEndingPDU other = (SessionEndingPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return result;
	}

	public static SessionEndingPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SessionEndingPDU.class);
	}

    // format from TEP spec
	public static class Adapter implements PDUAdapter<SessionEndingPDU> {

		@Override
		public SessionEndingPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			byte firstByte = reader.nextByte();
			// The full byte is compared, not just the low bits, so any flag bit set above the
			// opcode makes the read fail.
			if (firstByte != OPCODE)
				throw new MalformedBinaryException("Invalid Opcode");
			return new SessionEndingPDU();
		}

		@Override
		public void write(PacketWriter writer, SessionEndingPDU pdu) {
			writer.putByte(OPCODE);
		}

	}

}
