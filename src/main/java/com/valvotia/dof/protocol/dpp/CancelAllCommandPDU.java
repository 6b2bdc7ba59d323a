/*
 * Represents the DPPv2 command with opcode 0x04, whose application data is one required source
 * identifier, and converts it to and from bytes through the nested Adapter. The adapter writes the
 * opcode as a single byte and then the identifier PDU, and reads them back in that order,
 * rejecting any other opcode with MalformedBinaryException. Equality and hashing compare the bytes
 * from toBytes(), so instances are equal when they encode alike.
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.SourceIdentifierPDU;

import java.util.Arrays;

/**
 * The "Cancel all DPP Command".
 */
public class CancelAllCommandPDU extends DPPv2CommandResponseFormatPDU {
	public static final short OPCODE = 0x04;

	private final SourceIdentifierPDU sid;

	/**
	 * @param sid
	 *            cannot be null
	 * @throws IllegalArgumentException
	 */
	public CancelAllCommandPDU(SourceIdentifierPDU sid) {
		// Rejecting null here means getApplicationData and the adapter's write always have an
		// identifier to encode.
		if (sid == null) {
			throw new IllegalArgumentException("sid == null");
		}
		this.sid = sid;
	}

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		return sid.toBytes();
	}

	/**
	 * @return the sid
	 */
	public SourceIdentifierPDU getSid() {
		return sid;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof CancelAllCommandPDU == false) {
			return false;
		}
		CancelAllCommandPDU other = (CancelAllCommandPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static CancelAllCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(CancelAllCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<CancelAllCommandPDU> {

		@Override
		public CancelAllCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The opcode is read as an unsigned byte into a short, so 0x04 compares directly with
			// OPCODE without sign issues.
			short opcode = reader.nextUnsignedByte();
			if (opcode != OPCODE) {
				throw new MalformedBinaryException("opcode != 0x04");
			}
			// The identifier follows the opcode with no length prefix, matching the order write
			// uses.
			SourceIdentifierPDU sid = reader.nextPDU(SourceIdentifierPDU.class);
			return new CancelAllCommandPDU(sid);
		}

		@Override
		public void write(PacketWriter writer, CancelAllCommandPDU pdu) {
			writer.putByte(OPCODE);
			writer.putPDU(pdu.sid);
		}

	}

}
