/*
 * Models the DSP response that rejects negotiated options. It is tagged with opcode 0x04 and holds
 * one or more CodeListPDU entries. Adapter.read consumes the opcode byte, checks it, then parses
 * code lists until the reader has no bytes left. Adapter.write emits the opcode and then each code
 * list in list order, so the two mirror each other. getApplicationData yields the same code-list
 * bytes without the opcode, and hashCode and equals both compare the bytes from toBytes.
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
* Configuration Reject Response
* <p>
* Informs the peer that some of the negotiated options were not recognized or
* are not acceptable. The Configuration Reject Response contains one or more
* CodeLists.
*/
public class ConfigurationRejectPDU extends DSPCommandResponseFormatPDU {

	public static final short OPCODE = 0x04;

	private final List<CodeListPDU> options;
	
	/**
	 * Null or empty input throws IllegalArgumentException, so the stored list always holds at
	 * least one code list. A packet with only the opcode byte therefore makes Adapter.read fail
	 * here rather than with MalformedBinaryException.
	 */
	public ConfigurationRejectPDU(List<CodeListPDU> options) {
		if (options == null || options.isEmpty())
			throw new IllegalArgumentException("options == null || options.isEmpty()");
		//defensive copy
		this.options = new ArrayList<CodeListPDU>(options);
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this PDU's encoding, hash
	 * and equality.
	 */
	public List<CodeListPDU> getOptions() {
		return options;
	}

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
    	PacketWriter writer = new PacketWriter();
    	for (CodeListPDU codeList : options)
    		writer.putPDU(codeList);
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
		else if (obj == null || !(obj instanceof ConfigurationRejectPDU))
			equal = false;
		else {
			ConfigurationRejectPDU other = (ConfigurationRejectPDU) obj;
			equal = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return equal;
	}
	
	public static ConfigurationRejectPDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ConfigurationRejectPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<ConfigurationRejectPDU> {
		@Override
		public ConfigurationRejectPDU read(PacketReader reader, PDUContext context)
				throws DOFIOException {
	    	short opCode = reader.nextUnsignedByte();
	    	if (opCode != OPCODE)
	    		throw new MalformedBinaryException("opCode != OPCODE");
	    	List<CodeListPDU> options = new ArrayList<>();
	    	// Every remaining byte is parsed as code lists, so this PDU must be the last thing in
	    	// the buffer the reader was given.
	    	while (reader.hasNext())
	    		options.add(reader.nextPDU(CodeListPDU.class));
	    	return new ConfigurationRejectPDU(options);
		}
		
		@Override
		public void write(PacketWriter writer, ConfigurationRejectPDU pdu) {
			writer.putByte(OPCODE);
			for (CodeListPDU codeList : pdu.options)
				writer.putPDU(codeList);
		}	
	}

}
