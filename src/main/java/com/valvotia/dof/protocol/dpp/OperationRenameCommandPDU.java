/*
 * Models a DPP command carrying two operation identifiers, the current one first and the new one
 * second. The adapter writes opcode 0x02 followed by both identifier PDUs, and reads them back in
 * the same order. getApplicationData rebuilds the same two-PDU sequence without the opcode.
 * hashCode and equals both work on toBytes(), so they agree with each other and depend on the
 * order of the identifiers as well as their content.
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
 * The DPP "Operation rename" command: the operation identifier, then its new
 * operation identifier.
 */
public class OperationRenameCommandPDU extends DPPv2CommandResponseFormatPDU {
	public static final short OPCODE = 0x02;

	private final OperationIdentifierPDU opid;

	private final OperationIdentifierPDU newOpid;

	/**
	 * @param opid
	 *            cannot be null
	 * @param newOpid
	 *            cannot be null
	 * @throws IllegalArgumentException
	 */
	public OperationRenameCommandPDU(OperationIdentifierPDU opid, OperationIdentifierPDU newOpid) {
		// Both identifiers are required; a rename with either one missing is refused with
		// IllegalArgumentException and never reaches encoding.
		if (opid == null) {
			throw new IllegalArgumentException("opid == null");
		}
		if (newOpid == null) {
			throw new IllegalArgumentException("newOpid == null");
		}
		this.opid = opid;
		this.newOpid = newOpid;
	}

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		// The order must match write below, so that this equals the adapter's output without its
		// leading opcode byte.
		return new PacketWriter().putPDU(opid).putPDU(newOpid).getBytes();
	}

	/**
	 * @return the opid
	 */
	public OperationIdentifierPDU getOpid() {
		return opid;
	}

	/**
	 * @return the new opid
	 */
	public OperationIdentifierPDU getNewOpid() {
		return newOpid;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof OperationRenameCommandPDU == false) {
			return false;
		}
		OperationRenameCommandPDU other = (OperationRenameCommandPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static OperationRenameCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(OperationRenameCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<OperationRenameCommandPDU> {

		@Override
		public OperationRenameCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			short opcode = reader.nextUnsignedByte();
			// A wrong opcode stops parsing before any identifier is read.
			if (opcode != OPCODE) {
				throw new MalformedBinaryException("opcode != 0x02");
			}
			// The first identifier on the wire is the existing one; swapping these two reads would
			// build a rename in the reverse direction.
			OperationIdentifierPDU opid = reader.nextPDU(OperationIdentifierPDU.class);
			OperationIdentifierPDU newOpid = reader.nextPDU(OperationIdentifierPDU.class);
			return new OperationRenameCommandPDU(opid, newOpid);
		}

		@Override
		public void write(PacketWriter writer, OperationRenameCommandPDU pdu) {
			writer.putByte(OPCODE);
			writer.putPDU(pdu.opid);
			writer.putPDU(pdu.newOpid);
		}

	}

}
