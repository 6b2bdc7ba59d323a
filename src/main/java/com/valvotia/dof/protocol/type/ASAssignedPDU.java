/*
 * Builds and parses an object identifier of class 8 whose data packs a node identifier, a 6-bit
 * service identifier, a 10-bit sequence and a 32-bit timestamp. The constructor checks the four
 * fields and packs them into the data bytes handed to ObjectIdentifierPDU, so the data is always
 * derived from the fields. Reading goes the other way. The adapter parses a generic object
 * identifier and checks its class, the absence of attributes and the data length. It then unpacks
 * the fields and rebuilds the PDU through the constructor.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

public class ASAssignedPDU extends ObjectIdentifierPDU {

	/**
	 * The node identifier takes 1 to 4 bytes and is followed by 2 bytes of identifier and sequence
	 * and 4 of timestamp, giving 7 to 10 data bytes.
	 */
	public static final int MIN_BASE_LENGTH = 7;
	public static final int MAX_BASE_LENGTH = 10;

	/**
	 * The class the adapter requires when reading; any other class is rejected.
	 */
	public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(8);

	private final long asNodeIdentifier;
	private final byte asIdentifier;
	private final short sequence;
	private final long timestamp;

	public ASAssignedPDU(long asNodeIdentifier, byte asIdentifier, short sequence, long timestamp) {
		super(ID_CLASS, buildData(asNodeIdentifier, asIdentifier, sequence, timestamp), null);
		this.asNodeIdentifier = asNodeIdentifier;
		this.asIdentifier = asIdentifier;
		this.sequence = sequence;
		this.timestamp = timestamp;
	}

	/**
	 * The node identifier uses only as many bytes as its value needs, most significant first, and
	 * at least one even for 0. Example: node 0x1234, identifier 5 and sequence 0x123 give 0x12
	 * 0x34, then (5<<2)|(0x123>>8) = 0x15, then 0x23, then four timestamp bytes, 8 bytes in all.
	 */
	private static byte[] buildData(long asNodeIdentifier, byte asIdentifier, short sequence, long timestamp) {
		// The upper bounds are the widths of the packed fields: 32 bits for the node and
		// timestamp, 6 bits for the identifier and 10 for the sequence.
		if (asNodeIdentifier > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("asNodeIdentifier > 0xFFFFFFFFL");
		}
		if (asIdentifier > 0x3f) {
			throw new IllegalArgumentException("asIdentifier > 0x3f");
		}
		if (sequence > 0x3ff) {
			throw new IllegalArgumentException("sequence > 0x3ff");
		}
		if (timestamp > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("timestamp > 0xFFFFFFFFL");
		}

		PacketWriter writer = new PacketWriter(MAX_BASE_LENGTH);

		byte value;

		// S(Application Service Node Identifier) Bytes: (1 to 4)
		if (asNodeIdentifier > 0xFFFFFF) {
			value = (byte) ((asNodeIdentifier >> 24) & 0xFF);
			writer.putByte(value);
		}
		if (asNodeIdentifier > 0xFFFF) {
			value = (byte) ((asNodeIdentifier >> 16) & 0xFF);
			writer.putByte(value);
		}
		if (asNodeIdentifier > 0xFF) {
			value = (byte) ((asNodeIdentifier >> 8) & 0xFF);
			writer.putByte(value);
		}

		value = (byte) (asNodeIdentifier & 0xFF);
		writer.putByte(value);

		// B(Application Service Identifier)
		// SQ(Sequence)
		value = (byte) ((asIdentifier << 2) | (sequence >> 8));
		// The identifier fills the top 6 bits of this byte and the sequence's top 2 bits fill the
		// bottom 2.
		writer.putByte(value);

		// SQ(Continued)
		value = (byte) (sequence & 0xFF);
		writer.putByte(value);

		// 4 bytes: 32 least significant bits of the timestamp
		writer.putInt((int) (timestamp & 0xFFFFFFFF));

		return writer.getBytes();
	}

	public long getAsNodeIdentifier() {
		return asNodeIdentifier;
	}

	public byte getAsIdentifier() {
		return asIdentifier;
	}

	public short getSequence() {
		return sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "ASAssigned [asNodeIdentifier=" + asNodeIdentifier + ", asIdentifier=" + asIdentifier + ", sequence=" + sequence + ", timestamp=" + timestamp + "]";
	}

	public static ASAssignedPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ASAssignedPDU.class);
	}

	public static class Adapter implements PDUAdapter<ASAssignedPDU> {

		@Override
		public ASAssignedPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);

			// Data of any other class is refused, so an identifier of a different class cannot be
			// read as this type.
			if (!oid.getIdClass().equals(ID_CLASS)) {
				throw new MalformedBinaryException("class != 8");
			}
			if (oid.getAttribute() != null) {
				throw new MalformedBinaryException("ASAssigned must not contains attributes");
			}

			byte[] data = oid.getData();

			// The length bounds are checked before unpacking so that the node length computed
			// below always falls between 1 and 4.
			if (data.length < MIN_BASE_LENGTH) {
				throw new MalformedBinaryException("length < MIN_BASE_LENGTH");
			}

			if (data.length > MAX_BASE_LENGTH) {
				throw new MalformedBinaryException("length > MAX_BASE_LENGTH");
			}

			PacketReader dataReader = new PacketReader(data);

			// S(Application Service Node Identifier) Bytes: (1 to 4)
			int asNodeIdentifierLength = data.length - 6;
			// The node length is whatever precedes the fixed 6 trailing bytes; with 8 data bytes,
			// 2 node bytes are shifted in, 0x12 then 0x34, giving 0x1234.
			long asNodeIdentifier = 0;
			for (int i = 0; i < asNodeIdentifierLength; i++) {
				asNodeIdentifier <<= 8;
				asNodeIdentifier |= (dataReader.nextByte() & 0x00FF);
			}

			// B(Application Service Identifier) SQ(Sequence)
			byte asidseq = dataReader.nextByte();
			// Reverses the packing: from 0x15 the shift gives identifier 5, and the low two bits
			// 0x01 become bit 8 of the sequence, which with 0x23 gives 0x123.
			byte asIdentifier = (byte) ((asidseq >> 2) & 0x3f);
			byte seqCont = dataReader.nextByte();
			short sequence = (short) (((asidseq & 0x03) << 8) | (seqCont & 0xFF));

			// 4 bytes: 32 least significant bits of the timestamp
			long timestamp = (dataReader.nextInt() & 0xFFFFFFFFL);

			// Rebuilding through the constructor packs the fields again and re-runs the range
			// checks.
			return new ASAssignedPDU(asNodeIdentifier, asIdentifier, sequence, timestamp);
		}

		@Override
		public void write(PacketWriter writer, ASAssignedPDU pdu) {
			// Written as a plain object identifier carrying this PDU's class, packed data and
			// attribute, so the encoding is exactly that of the base type.
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
		}
	}
}
