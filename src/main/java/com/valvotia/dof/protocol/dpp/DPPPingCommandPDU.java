/*
 * Represents the DPPv2 ping command with opcode 3 and no application data, so the nested Adapter
 * encodes it as that single byte and reads it back by checking that byte. The ping response class
 * uses the same opcode 3, so the encoded byte alone does not tell command from response; the class
 * requested from the reader decides which type is built. Equality and hashing compare the bytes
 * from toBytes().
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
 * A DPP ping command PDU.
 */
public class DPPPingCommandPDU extends DPPv2CommandResponseFormatPDU {

	public static final short OPCODE = 3;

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
		} else if (obj == null || obj instanceof DPPPingCommandPDU == false) {
			return false;
		}
		DPPPingCommandPDU other = (DPPPingCommandPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static DPPPingCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DPPPingCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<DPPPingCommandPDU> {

		@Override
		public DPPPingCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Read as unsigned, so the byte value is compared as 0 to 255 against OPCODE.
			short opcode = reader.nextUnsignedByte();
			if (opcode != OPCODE) {
				throw new MalformedBinaryException("opcode != 0x03");
			}
			return new DPPPingCommandPDU();
		}

		@Override
		public void write(PacketWriter writer, DPPPingCommandPDU pdu) {
			// The cast narrows the short constant to the one byte read checks for.
			writer.putByte((byte) OPCODE);
		}

	}

}
