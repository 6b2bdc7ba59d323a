/*
 * Models the response to a terminate command. The response carries no application data, so the
 * Adapter writes and reads a single opcode byte. fromBytes hands decoding to PacketReader.nextPDU.
 * equals and hashCode both work on the serialized bytes from toBytes, so two instances with the
 * same encoding compare equal.
 */
package com.valvotia.dof.protocol.dsp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * Response to a {@link TerminateCommandPDU}; it carries no application data.
 */
public class TerminateResponsePDU extends DSPCommandResponseFormatPDU {
	
	/**
	 * Same value as TerminateCommandPDU.OPCODE, so the opcode byte alone does not tell these two
	 * PDUs apart.
	 */
	public static final short OPCODE = 0x5;

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		return new byte[0];
	}

	@Override
	public int hashCode() {
		// Hashes the encoded bytes so the hash agrees with equals, which compares the same bytes.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof TerminateResponsePDU) {
			TerminateResponsePDU other = (TerminateResponsePDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	/**
	 * @return A {@link TerminateResponsePDU} object, NEVER {@code null}.
	 * @throws BinaryFormatException {@code bytes} does not have a valid {@link TerminateResponsePDU} representation.
	 */
	public static TerminateResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(TerminateResponsePDU.class);
	}

	public static class Adapter implements PDUAdapter<TerminateResponsePDU> {

		@Override
		public TerminateResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Reads exactly one unsigned byte and rejects any value other than 0x5; no further
			// bytes are consumed.
			short opCode = reader.nextUnsignedByte();
			if (opCode != OPCODE) {
				throw new MalformedBinaryException("opCode != OPCODE");
			}
			return new TerminateResponsePDU();
		}

		@Override
		public void write(PacketWriter writer, TerminateResponsePDU pdu) {
			writer.putByte(OPCODE);
		}

	}

}
