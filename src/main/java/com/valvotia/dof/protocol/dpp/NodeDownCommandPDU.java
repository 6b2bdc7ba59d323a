/*
 * Models a DPP command whose only payload is one source identifier. The adapter writes the opcode
 * byte 0x00 and then the SID PDU, and reads them back in that order. getApplicationData gives the
 * bytes after the opcode. equals and hashCode both compare toBytes() output, so two instances with
 * equal encodings count as equal.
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
 * The DPP "Node down" command.
 */
public class NodeDownCommandPDU extends DPPv2CommandResponseFormatPDU {
	public static final short OPCODE = 0x00;

	private final SourceIdentifierPDU sid;

	/**
	 * @param sid
	 *            cannot be null
	 * @throws IllegalArgumentException
	 */
	public NodeDownCommandPDU(SourceIdentifierPDU sid) {
		// Null is rejected here so that getApplicationData, write and the equality methods can use
		// sid without their own checks.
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
		// Only the SID's encoding; the opcode byte that the adapter writes is not included.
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
		} else if (obj == null || obj instanceof NodeDownCommandPDU == false) {
			return false;
		}
		NodeDownCommandPDU other = (NodeDownCommandPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static NodeDownCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(NodeDownCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<NodeDownCommandPDU> {

		@Override
		public NodeDownCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			short opcode = reader.nextUnsignedByte();
			// Any first byte other than 0x00 fails here, before the SID is parsed.
			if (opcode != OPCODE) {
				throw new MalformedBinaryException("opcode != 0x00");
			}
			SourceIdentifierPDU sid = reader.nextPDU(SourceIdentifierPDU.class);
			return new NodeDownCommandPDU(sid);
		}

		@Override
		public void write(PacketWriter writer, NodeDownCommandPDU pdu) {
			writer.putByte(OPCODE);
			writer.putPDU(pdu.sid);
		}

	}

}
