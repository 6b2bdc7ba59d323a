/*
 * Models a DPP command carrying one operation identifier, with opcode 0x08. The adapter writes the
 * opcode byte and then the identifier PDU, and reads them in the same order, while
 * getApplicationData returns only the identifier's bytes. The layout matches SourceLostCommandPDU
 * and differs only in opcode, so the opcode check in read is what separates the two. hashCode and
 * equals both compare toBytes() output.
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
 * The DPP "Source found" command, naming the operation whose source is found
 * (the counterpart of {@link SourceLostCommandPDU}).
 */
public class SourceFoundCommandPDU extends DPPv2CommandResponseFormatPDU {
	public static final short OPCODE = 0x08;

	private final OperationIdentifierPDU opid;

	/**
	 * @param opid
	 *            cannot be null
	 * @throws IllegalArgumentException
	 */
	public SourceFoundCommandPDU(OperationIdentifierPDU opid) {
		// Required so that getApplicationData and the adapter's write can encode the identifier
		// without a null check.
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
		} else if (obj == null || obj instanceof SourceFoundCommandPDU == false) {
			return false;
		}
		SourceFoundCommandPDU other = (SourceFoundCommandPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static SourceFoundCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SourceFoundCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<SourceFoundCommandPDU> {

		@Override
		public SourceFoundCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			short opcode = reader.nextUnsignedByte();
			// Bytes of a SourceLostCommandPDU (opcode 0x01) are rejected here even though the rest
			// would parse.
			if (opcode != OPCODE) {
				throw new MalformedBinaryException("opcode != 0x08");
			}
			// Everything after the opcode is taken as one operation identifier.
			OperationIdentifierPDU opid = reader.nextPDU(OperationIdentifierPDU.class);
			return new SourceFoundCommandPDU(opid);
		}

		@Override
		public void write(PacketWriter writer, SourceFoundCommandPDU pdu) {
			writer.putByte(OPCODE);
			writer.putPDU(pdu.opid);
		}

	}

}
