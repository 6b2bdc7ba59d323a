/*
 * Models the DSP command that carries the options being negotiated. It is tagged with opcode 0x01
 * and holds zero or more AttributeValuePairPDU entries. Adapter.read checks the opcode byte and
 * then parses pairs until the reader is exhausted. Adapter.write emits the opcode followed by each
 * pair in list order. getApplicationData gives the pair bytes without the opcode, and equals and
 * hashCode compare the bytes from toBytes.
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

/**
* Configuration Request
* <p>
* Carries the list of options (attribute/value pairs) being negotiated.
*/
public class ConfigurationRequestPDU extends DSPCommandResponseFormatPDU {

	public static final short OPCODE = 0x01;

	private final List<AttributeValuePairPDU> options;

	/**
	 * A null list is treated as empty and the input is copied, so later changes to the caller's
	 * list do not affect this PDU. An empty request is written by the adapter as the opcode byte
	 * alone.
	 */
	public ConfigurationRequestPDU(List<AttributeValuePairPDU> options) {
		List<AttributeValuePairPDU> list = options;
		if (list == null)
			list = new ArrayList<>();
		
		this.options = new ArrayList<>(list);
	}

	/**
	 * Returns the stored list itself rather than a copy, so edits made through it change the
	 * encoding, hash and equality.
	 */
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
    	for (AttributeValuePairPDU avp : options)
    		writer.putPDU(avp);
		return writer.getBytes();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal;
		if (this == obj)
			equal = true;
		else if (obj == null || !(obj instanceof ConfigurationRequestPDU))
			equal = false;
		else {
			ConfigurationRequestPDU other = (ConfigurationRequestPDU) obj;
			equal = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return equal;
	}
	
	public static ConfigurationRequestPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ConfigurationRequestPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<ConfigurationRequestPDU> {
		@Override
		public ConfigurationRequestPDU read(PacketReader reader, PDUContext context)
				throws DOFIOException {
	    	short opCode = reader.nextUnsignedByte();
	    	if (opCode != OPCODE)
	    		throw new MalformedBinaryException("opCode != OPCODE");
	    	List<AttributeValuePairPDU> options = new ArrayList<>();
	    	// Reads pairs until no bytes remain, so a packet containing only the opcode yields an
	    	// empty options list.
	    	while (reader.hasNext())
	    		options.add(reader.nextPDU(AttributeValuePairPDU.class));
	    	return new ConfigurationRequestPDU(options);
		}
		
		@Override
		public void write(PacketWriter writer, ConfigurationRequestPDU pdu) {
			writer.putByte(OPCODE);
			for (AttributeValuePairPDU avp : pdu.options)
				writer.putPDU(avp);
		}	
	}

}
