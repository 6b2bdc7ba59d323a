/*
 * Represents a configuration acknowledgement command that carries no data; its Adapter reads and
 * writes only the opcode byte. Read checks that byte before building the object.
 * getApplicationData returns an empty array, as required by the command/response format base
 * class. Equality and hashing compare the encoding.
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

public class ConfigurationAcknowledgePDU extends DSPCommandResponseFormatPDU {
	
	/**
	 * The opcode 0x02 tells this command apart from the negative acknowledgement in this package,
	 * which uses 0x03.
	 */
	public static final short OPCODE = 0x02;

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		// Returns an empty array because the acknowledgement carries no payload after its opcode.
		return new byte[0];
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof ConfigurationAcknowledgePDU) {
			ConfigurationAcknowledgePDU other = (ConfigurationAcknowledgePDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	public static ConfigurationAcknowledgePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ConfigurationAcknowledgePDU.class);
	}
	
	public static class Adapter implements PDUAdapter<ConfigurationAcknowledgePDU> {

		@Override
		public ConfigurationAcknowledgePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Any other first byte, for example 0x03, is rejected with MalformedBinaryException
			// instead of being parsed.
			if (reader.nextUnsignedByte() != OPCODE) {
				throw new MalformedBinaryException("opCode != OPCODE");
			}
			return new ConfigurationAcknowledgePDU();
		}

		@Override
		public void write(PacketWriter writer, ConfigurationAcknowledgePDU pdu) {
			writer.putByte(OPCODE);
		}

	}
	
}
