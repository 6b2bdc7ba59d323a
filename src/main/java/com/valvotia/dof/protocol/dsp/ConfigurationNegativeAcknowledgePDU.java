/*
 * Represents a configuration negative acknowledgement: opcode byte 0x03 followed by one or more
 * attribute-value pairs, with no count field. The Adapter reads pairs until the reader has no
 * bytes left, so this PDU has to end its buffer. Writing emits the opcode and then each pair in
 * list order. getApplicationData serializes the same pairs without the opcode. Equality and
 * hashing compare the encoding.
 */
package com.valvotia.dof.protocol.dsp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigurationNegativeAcknowledgePDU extends DSPCommandResponseFormatPDU {
	
	public static final short OPCODE = 0x03;
	
	private final List<AttributeValuePairPDU> options;

	public ConfigurationNegativeAcknowledgePDU(List<AttributeValuePairPDU> options) {
		// At least one option is required, so a buffer holding only the opcode byte fails in read
		// with IllegalArgumentException when this constructor is called.
		if (options == null || options.isEmpty()) {
			throw new IllegalArgumentException("options == null || options.isEmpty");
		}
		this.options = new ArrayList<AttributeValuePairPDU>(options);
	}

	public List<AttributeValuePairPDU> getOptions() {
		return options;
	}
	
	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		PacketWriter writer = new PacketWriter();
		// Pairs are joined in list order, and each marks its own end through its length byte; for
		// example, pairs with 1 and 0 value bytes give 5 + 4 = 9 bytes.
		for (AttributeValuePairPDU avp : options) {
			writer.putPDU(avp);
		}
		return writer.getBytes();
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
		} else if (obj != null && obj instanceof ConfigurationNegativeAcknowledgePDU) {
			ConfigurationNegativeAcknowledgePDU other = (ConfigurationNegativeAcknowledgePDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	public static ConfigurationNegativeAcknowledgePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ConfigurationNegativeAcknowledgePDU.class);
	}
	
	public static class Adapter implements PDUAdapter<ConfigurationNegativeAcknowledgePDU> {

		@Override
		public ConfigurationNegativeAcknowledgePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			if (reader.nextUnsignedByte() != OPCODE) {
				throw new MalformedBinaryException("opCode != OPCODE");
			}
			List<AttributeValuePairPDU> options = new ArrayList<AttributeValuePairPDU>();
			// With no count on the wire, this loop relies on each pair marking its own end and
			// stops only at the end of the reader.
			while (reader.hasNext()) {
				options.add(reader.nextPDU(AttributeValuePairPDU.class));
			}
			return new ConfigurationNegativeAcknowledgePDU(options);
		}

		@Override
		public void write(PacketWriter writer, ConfigurationNegativeAcknowledgePDU pdu) {
			writer.putByte(OPCODE);
			for (AttributeValuePairPDU avp : pdu.options) {
				writer.putPDU(avp);
			}
		}

	}
	
}
