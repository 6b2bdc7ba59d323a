package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.security.KeyRequestPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;

import java.util.Arrays;

/**
 * Request Security Scopes Request Block
 */
public class RequestSecurityScopesRequestBlockPDU extends ProtocolDataUnit {

	/**
	 * The duration is sent as one byte in units of 8. Only multiples of 8 from 0 to 2040 survive a
	 * round trip.
	 */
	private final int desiredDuration;
	private final KeyRequestPDU initiatorBlock;
	private final SecurityNodeIdentifierPDU node;

	/**
	 * desiredDuration is not range-checked. Only initiatorBlock and node must be non-null.
	 */
	public RequestSecurityScopesRequestBlockPDU(int desiredDuration, KeyRequestPDU initiatorBlock, SecurityNodeIdentifierPDU node) {
		super();
		if (initiatorBlock == null) throw new IllegalArgumentException("initiatorBlock == null");
		if (node == null) throw new IllegalArgumentException("node == null");
		
		this.desiredDuration = desiredDuration;
		this.initiatorBlock = initiatorBlock;
		this.node = node;
	}

	/**
	 * Gets the desired duration
	 * @return	the desired duration
	 */
	public int getDesiredDuration() {
		return this.desiredDuration;
	}
	
	/**
	 * This returns a short, so 2048 gives 256 here rather than wrapping. The wire field is one
	 * byte, and the reader yields at most 2040. Division truncates, so 100 gives 12 and comes back
	 * as 96.
	 */
	public short getDesiredDurationField() {
		return (short) (this.desiredDuration / 8);
	}

	/**
	 * Gets the initiator block
	 * @return	the initiator block
	 */
	public KeyRequestPDU getInitiatorBlock() {
		return this.initiatorBlock;
	}

	/**
	 * Gets the node security identifier
	 * @return	the node security identifier
	 */
	public SecurityNodeIdentifierPDU getNode() {
		return this.node;
	}

	/**
	 * Equality is by encoded bytes, so desired durations 17 and 23 (both field 2) make otherwise
	 * identical blocks equal.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq = false;
		if (this == obj) {
			eq = true;
		} else if ((obj != null) && (obj instanceof RequestSecurityScopesRequestBlockPDU)) {
			RequestSecurityScopesRequestBlockPDU other = (RequestSecurityScopesRequestBlockPDU) obj;
			eq = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return eq;
	}

	/**
	 * Converts bytes to a PDU
	 * @param bytes	the bytes to convert
	 * @return	the PDU
	 * @throws BinaryFormatException	if the binary is malformed
	 */
	public static RequestSecurityScopesRequestBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(RequestSecurityScopesRequestBlockPDU.class);
	}

	/**
	 * Adapter for reading and writing this PDU from the network 
	 */
	public static class Adapter implements PDUAdapter<RequestSecurityScopesRequestBlockPDU>{

		@Override
		public RequestSecurityScopesRequestBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The read is unsigned, so field 255 yields 2040 rather than a negative duration.
			int duration = reader.nextUnsignedByte() * 8;
			KeyRequestPDU initiatorBlock = reader.nextPDU(KeyRequestPDU.class);
			SecurityNodeIdentifierPDU node = reader.nextPDU(SecurityNodeIdentifierPDU.class);
			
			return new RequestSecurityScopesRequestBlockPDU(duration, initiatorBlock, node);
		}

		@Override
		public void write(PacketWriter writer, RequestSecurityScopesRequestBlockPDU pdu) {
			// The write order must match read: duration field, key request, then node.
			writer.putByte(pdu.getDesiredDurationField());
			writer.putPDU(pdu.initiatorBlock);
			writer.putPDU(pdu.node);
		}

	}

}
