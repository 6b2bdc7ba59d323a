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
 * The terminate command is initiated by the loopchannel and is sent to the Threshold Point to indicate the loop is terminating. 
 * <p>
 * All of the services are terminated.
 * 
 * @see TerminateResponsePDU
 */
public class TerminateCommandPDU extends DSPCommandResponseFormatPDU {
	
	/**
	 * Shares the value 0x5 with TerminateResponsePDU, so the opcode byte alone does not tell the
	 * two apart.
	 */
	public static final short OPCODE = 0x5;

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		// Carries no application data; the encoding is the opcode byte alone.
		return new byte[0];
	}

	@Override
	public int hashCode() {
		// Every instance encodes to the same single byte, so all instances share one hash code.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof TerminateCommandPDU) {
			TerminateCommandPDU other = (TerminateCommandPDU) obj;
			// All instances compare equal, since their encodings are identical.
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	/**
	 * @return A {@link TerminateCommandPDU} object, NEVER {@code null}.
	 * @throws BinaryFormatException {@code bytes} does not have a valid {@link TerminateCommandPDU} representation.
	 */
	public static TerminateCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(TerminateCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<TerminateCommandPDU> {

		@Override
		public TerminateCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Only the opcode byte is consumed; any bytes after it are left in the reader.
			short opCode = reader.nextUnsignedByte();
			if (opCode != OPCODE) {
				throw new MalformedBinaryException("opCode != OPCODE");
			}
			return new TerminateCommandPDU();
		}

		@Override
		public void write(PacketWriter writer, TerminateCommandPDU pdu) {
			writer.putByte(OPCODE);
		}

	}

}
