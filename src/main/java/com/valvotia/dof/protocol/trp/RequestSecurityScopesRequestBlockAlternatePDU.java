package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;
import com.valvotia.dof.protocol.security.KeyRequestPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;

import java.util.Arrays;

/**
 * Request Security Scopes Request Block
 */
public class RequestSecurityScopesRequestBlockAlternatePDU extends ProtocolDataUnit {
	
	/**
	 * The duration is sent as one byte in units of 8. Only multiples of 8 from 0 to 2040 survive a
	 * round trip.
	 */
	private final int desiredDuration;
	private final KeyRequestPDU initiatorBlock;
	private final SecurityNodeIdentifierPDU node;
	private final byte type; //! Must be value 1, 2, or 3
	private final AttributeValuePairPDU mode;
	

	/**
	 * type and mode are not checked here. The 1..3 range is enforced only when reading, so an
	 * instance built directly keeps whatever byte is passed.
	 */
	public RequestSecurityScopesRequestBlockAlternatePDU(int desiredDuration, KeyRequestPDU initiatorBlock,
			SecurityNodeIdentifierPDU node, byte type, AttributeValuePairPDU mode) {
		super();
		if (initiatorBlock == null) throw new IllegalArgumentException("initiatorBlock == null");
		if (node == null) throw new IllegalArgumentException("node == null");
		
		this.desiredDuration = desiredDuration;
		this.initiatorBlock = initiatorBlock;
		this.node = node;
		this.type = type;
		this.mode = mode;
	}

	/**
	 * Gets the desired duration
	 * @return	the desired duration
	 */
	public int getDesiredDuration() {
		return this.desiredDuration;
	}
	
	/**
	 * Division truncates and the cast keeps the low 8 bits. 100 gives 12, which is read back as
	 * 96. 2048 gives 256, which casts to 0.
	 */
	public byte getDesiredDurationField() {
		return (byte) (this.desiredDuration / 8);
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
	 * Gets the type
	 * @return	the type
	 */
	public byte getType() {
		return this.type;
	}

	/**
	 * Gets the mode
	 * @return	the mode
	 */
	public AttributeValuePairPDU getMode() {
		return this.mode;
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
		} else if ((obj != null) && (obj instanceof RequestSecurityScopesRequestBlockAlternatePDU)) {
			RequestSecurityScopesRequestBlockAlternatePDU other = (RequestSecurityScopesRequestBlockAlternatePDU) obj;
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
	public static RequestSecurityScopesRequestBlockAlternatePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(RequestSecurityScopesRequestBlockAlternatePDU.class);
	}

	/**
	 * Adapter for reading and writing this PDU from the network 
	 */
	public static class Adapter implements PDUAdapter<RequestSecurityScopesRequestBlockAlternatePDU>{

		@Override
		public RequestSecurityScopesRequestBlockAlternatePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The read is unsigned, so field 255 yields 2040.
			int duration = reader.nextUnsignedByte() * 8;
			KeyRequestPDU initiatorBlock = reader.nextPDU(KeyRequestPDU.class);
			SecurityNodeIdentifierPDU node = reader.nextPDU(SecurityNodeIdentifierPDU.class);
			byte type = reader.nextByte();
			// The signed byte is checked before mode is parsed. 0 and every byte from 0x80 up are
			// negative or above 3, so they are rejected.
			if (type < 1 || type > 3) throw new MalformedBinaryException("Type must be 1-3.");
			AttributeValuePairPDU mode = reader.nextPDU(AttributeValuePairPDU.class);
			
			return new RequestSecurityScopesRequestBlockAlternatePDU(duration, initiatorBlock, node, type, mode);
		}

		@Override
		public void write(PacketWriter writer, RequestSecurityScopesRequestBlockAlternatePDU pdu) {
			// The write order must match read: duration field, key request, node, type, then mode.
			writer.putByte(pdu.getDesiredDurationField());
			writer.putPDU(pdu.initiatorBlock);
			writer.putPDU(pdu.node);
			writer.putByte(pdu.type);
			writer.putPDU(pdu.mode);
		}

	}

}
