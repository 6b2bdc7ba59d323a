/*
 * Models a DPP command with no payload: only the opcode 6 is written and read. SIDQueryResponsePDU
 * uses the same opcode, so the bytes alone do not say which of the two they are, and the caller
 * has to pick the class to read.
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * The DPP "SID query" command.
 */
public class SIDQueryCommandPDU extends DPPv2CommandResponseFormatPDU {

	/**
	 * Same value as SIDQueryResponsePDU.OPCODE.
	 */
	public static final short OPCODE = 6;

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		// empty
		return new byte[0];
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof SIDQueryCommandPDU == false) {
			return false;
		}
		SIDQueryCommandPDU other = (SIDQueryCommandPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static SIDQueryCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SIDQueryCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<SIDQueryCommandPDU> {

		@Override
		public SIDQueryCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Nothing is read after the opcode; any bytes that follow are left to the caller.
			short opcode = reader.nextUnsignedByte();
			if (opcode != OPCODE) {
				throw new MalformedBinaryException("opcode != 0x06");
			}
			return new SIDQueryCommandPDU();
		}

		@Override
		public void write(PacketWriter writer, SIDQueryCommandPDU pdu) {
			// The cast narrows the short constant 6 to the single opcode byte.
			writer.putByte((byte) OPCODE);
		}

	}

}
