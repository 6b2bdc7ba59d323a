/*
 * Models the DSP open response: opcode 0x06 followed by zero or more compressed unsigned 16-bit
 * application ids. Adapter.read checks the opcode and reads ids until the reader is exhausted.
 * Adapter.write emits the opcode and each id in list order, and getApplicationData gives the id
 * bytes alone. equals and hashCode compare the bytes from toBytes.
 */
package com.valvotia.dof.protocol.dsp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
* Open Application Response
* <p>
* Carries a list of application identifiers.
*/
public class OpenResponsePDU extends DSPCommandResponseFormatPDU {

	/**
	 * Equal to OpenCommandPDU.OPCODE, so reading through DSPCommandResponseFormatPDU needs a
	 * response context to reach this type.
	 */
	public static final short OPCODE = 0x06;

	private final List<CompressedUnsigned16BitPDU> appidList;
	
	/**
	 * A null list is stored as empty and the input is copied, so callers cannot change this PDU
	 * through the list they passed in.
	 */
	public OpenResponsePDU(List<CompressedUnsigned16BitPDU> appidList) {
		List<CompressedUnsigned16BitPDU> list = appidList;
		if (list == null)
			list = new ArrayList<>();
		this.appidList = new ArrayList<>(list);
	}

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
    	PacketWriter writer = new PacketWriter();
    	for (CompressedUnsigned16BitPDU appid : appidList)
    		writer.putPDU(appid);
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
		else if (obj == null || !(obj instanceof OpenResponsePDU))
			equal = false;
		else {
			OpenResponsePDU other = (OpenResponsePDU) obj;
			equal = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return equal;
	}

	/**
	 * Returns a fresh copy on each call, so changes to the result leave this PDU's encoding, hash
	 * and equality unchanged.
	 */
	public List<CompressedUnsigned16BitPDU> getAppidList() {
		return new ArrayList<>(appidList);
	}

	public static OpenResponsePDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(OpenResponsePDU.class);
	}
	
	public static class Adapter implements PDUAdapter<OpenResponsePDU> {
		@Override
		public OpenResponsePDU read(PacketReader reader, PDUContext context)
				throws DOFIOException {
	    	short opCode = reader.nextUnsignedByte();
	    	if (opCode != OPCODE)
	    		throw new MalformedBinaryException("opCode != OPCODE");
	    	List<CompressedUnsigned16BitPDU> appidList = new ArrayList<>();
	    	// All remaining bytes are taken as ids, so a packet with only the opcode gives an
	    	// empty list.
	    	while (reader.hasNext())
	    		appidList.add(reader.nextCompressedUnsigned16Bit());
			return new OpenResponsePDU(appidList);
		}
		
		@Override
		public void write(PacketWriter writer, OpenResponsePDU pdu) {
			writer.putByte(OPCODE);
			for (CompressedUnsigned16BitPDU appid : pdu.appidList)
				writer.putPDU(appid);
		}	
	}
}
