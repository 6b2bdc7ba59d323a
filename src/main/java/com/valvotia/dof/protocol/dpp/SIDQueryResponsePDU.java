/*
 * Models the reply to a SID query, holding one source identifier. The adapter writes opcode 0x06
 * and then the SID PDU, and reads them back in that order. SIDQueryCommandPDU uses the same opcode
 * but has no payload, so which class to read must be known before parsing. Equality and hashing
 * both compare toBytes() output.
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
 * The DPP "SID query" response, holding the queried SID.
 */
public class SIDQueryResponsePDU extends DPPv2CommandResponseFormatPDU {
	public static final short OPCODE = 0x06;

	private final SourceIdentifierPDU sid;

	/**
	 * @param sid
	 *            cannot be null
	 * @throws IllegalArgumentException
	 */
	public SIDQueryResponsePDU(SourceIdentifierPDU sid) {
		// Null is refused because a response without a SID could not be encoded by
		// getApplicationData or write.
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
		// Holds only the SID's encoding; the opcode is added by the adapter.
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
		} else if (obj == null || obj instanceof SIDQueryResponsePDU == false) {
			return false;
		}
		SIDQueryResponsePDU other = (SIDQueryResponsePDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static SIDQueryResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SIDQueryResponsePDU.class);
	}

	public static class Adapter implements PDUAdapter<SIDQueryResponsePDU> {

		@Override
		public SIDQueryResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			short opcode = reader.nextUnsignedByte();
			if (opcode != OPCODE) {
				throw new MalformedBinaryException("opcode != 0x06");
			}
			// Unlike the command form, a SID PDU must follow the opcode here.
			SourceIdentifierPDU sid = reader.nextPDU(SourceIdentifierPDU.class);
			return new SIDQueryResponsePDU(sid);
		}

		@Override
		public void write(PacketWriter writer, SIDQueryResponsePDU pdu) {
			writer.putByte(OPCODE);
			writer.putPDU(pdu.sid);
		}

	}

}
