/*
 * Models the DSP open command, which consists of the opcode 0x06 alone. Adapter.read consumes and
 * checks that byte, Adapter.write emits it, and getApplicationData is empty. equals and hashCode
 * compare the bytes from toBytes.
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
* Open Application Command
* <p>
* The PDU has no fields besides the opcode.
*/
public class OpenCommandPDU extends DSPCommandResponseFormatPDU {

	/**
	 * Same value as OpenResponsePDU.OPCODE. DSPCommandResponseFormatPDU.Adapter tells them apart
	 * by the context's command flag.
	 */
	public static final short OPCODE = 0x06;

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		//no application data
    	return new byte[0];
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
		else if (obj == null || !(obj instanceof OpenCommandPDU))
			equal = false;
		else {
			OpenCommandPDU other = (OpenCommandPDU) obj;
			equal = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return equal;
	}
	
	/**
	 * The bytes must start with the opcode, because the adapter rejects any other first byte with
	 * MalformedBinaryException.
	 */
	public static OpenCommandPDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(OpenCommandPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<OpenCommandPDU> {
		@Override
		public OpenCommandPDU read(PacketReader reader, PDUContext context)
				throws DOFIOException {
	    	// Only the opcode byte is consumed; any bytes after it stay in the reader for the
	    	// caller.
	    	short opCode = reader.nextUnsignedByte();
	    	if (opCode != OPCODE)
	    		throw new MalformedBinaryException("opCode != OPCODE");
			return new OpenCommandPDU();
		}
		
		@Override
		public void write(PacketWriter writer, OpenCommandPDU pdu) {
			writer.putByte(OPCODE);
			//no application data
		}	
	}
}
