/*
 * Models a DPP command carrying one operation identifier, with opcode 0x01. The adapter writes
 * that opcode and then the identifier PDU, and reads them back in the same order.
 * getApplicationData returns the identifier's bytes without the opcode. The layout matches
 * SourceFoundCommandPDU apart from the opcode. Equality and hashing both compare toBytes() output,
 * so they agree with each other.
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.OperationIdentifierPDU;

import java.util.Arrays;

/**
 * The DPP "Source lost" command, naming the operation whose source is lost.
 */
public class SourceLostCommandPDU extends DPPv2CommandResponseFormatPDU {
	public static final short OPCODE = 0x01;

	private final OperationIdentifierPDU opid;

	/**
	 * @param opid
	 *            cannot be null
	 * @throws IllegalArgumentException
	 */
	public SourceLostCommandPDU(OperationIdentifierPDU opid) {
		// Null is refused so that the later encoding calls can use opid directly.
		if (opid == null) {
			throw new IllegalArgumentException("opid == null");
		}
		this.opid = opid;
	}

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		// Unlike write, this leaves out the opcode byte.
		return opid.toBytes();
	}

	/**
	 * @return the opid
	 */
	public OperationIdentifierPDU getOpid() {
		return opid;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof SourceLostCommandPDU == false) {
			return false;
		}
		SourceLostCommandPDU other = (SourceLostCommandPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static SourceLostCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SourceLostCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<SourceLostCommandPDU> {

		@Override
		public SourceLostCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			short opcode = reader.nextUnsignedByte();
			// The check runs before the identifier is read, so a wrong first byte, such as 0x08
			// from a source-found command, fails without reading the rest.
			if (opcode != OPCODE) {
				throw new MalformedBinaryException("opcode != 0x01");
			}
			OperationIdentifierPDU opid = reader.nextPDU(OperationIdentifierPDU.class);
			return new SourceLostCommandPDU(opid);
		}

		@Override
		public void write(PacketWriter writer, SourceLostCommandPDU pdu) {
			writer.putByte(OPCODE);
			writer.putPDU(pdu.opid);
		}

	}

}
