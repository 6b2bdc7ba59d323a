/*
 * Holds a 6-bit registry and an unsigned 32-bit identifier. They are encoded as one header byte,
 * then the identifier in 1, 2 or 4 bytes, whichever is the smallest that fits. getLen picks a size
 * code and getLength turns it into a byte count. getData and Adapter.write both use these two
 * helpers. equals and hashCode compare the toBytes output, so equality follows the encoding.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.value.ValuePDU;

import java.util.Arrays;

/**
 * <p>
 * Interface Identifier PDU class
 * </p>
 * 
 */
public class InterfaceIdentifierPDU extends ValuePDU {
	/**
	 * The unsigned 32-bit maximum, held in a long because int cannot represent it.
	 */
	public static final long MAX_IDENTIFIER = 0xFFFFFFFFl;
	public static final byte MAX_REGISTRY = 0x3F;
	/**
	 * Registry 0, identifier 0, which encodes as header 0x01 followed by one 0x00 byte.
	 */
	public static final InterfaceIdentifierPDU WILDCARD = new InterfaceIdentifierPDU(
			(byte) 0x0, 0);

	private final byte registry;
	private final long identifier;

	/**
	 * Creates Interface Identifier.
	 * 
	 * @param registry
	 *            Registry, 0-63
	 * @param identifier
	 *            Identifier, 0-MAX_IDENTIFIER
	 */
	public InterfaceIdentifierPDU(byte registry, long identifier) {
		if (registry < 0 || registry > MAX_REGISTRY) {
			throw new IllegalArgumentException(
					"registry < 0 || registry > MAX_REGISTRY");
		}
		if (identifier < 0 || identifier > MAX_IDENTIFIER) {
			throw new IllegalArgumentException(
					"identifier < 0 || identifier > MAX_IDENTIFIER");
		}

		this.registry = registry;
		this.identifier = identifier;
	}

	public byte getRegistry() {
		return registry;
	}

	public long getIdentifier() {
		return identifier;
	}

	/**
	 * <p>{@code 1} (1 byte)</p>
	 * <p>{@code 2} (2 bytes)</p>
	 * <p>{@code 3} (4 bytes)</p>
	 */
	private int getLen() {
		// Size code for the header's low two bits; for example, identifier 300 exceeds 0xFF but
		// fits in 0xFFFF, giving code 2.
		return (identifier <= 0x000000FFl) ? 1 : (identifier <= 0x0000FFFFl) ? 2
				: 3;
	}

	private int getLength() {
		// Maps code 1, 2, 3 to 1, 2, 4 bytes; code 3 gives 1 << 2 = 4.
		return 1 << (getLen() - 1);
	}

	public byte[] getData() {
		int length = getLength();
		// Returns only the identifier bytes, without the registry header.
		return new PacketWriter(length).putValue(identifier, length).getBytes();
	}

	@Override
	public int hashCode() {
		// Hashing the same bytes that equals compares keeps the two consistent.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof InterfaceIdentifierPDU) {
			InterfaceIdentifierPDU other = (InterfaceIdentifierPDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

	// FACTORY METHODS

	public static InterfaceIdentifierPDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(InterfaceIdentifierPDU.class);
	}

	public static class Adapter implements PDUAdapter<InterfaceIdentifierPDU> {
		@Override
		public InterfaceIdentifierPDU read(PacketReader reader,
				PDUContext context) throws DOFIOException {
			byte firstByte = reader.nextByte();
			// The arithmetic shift sign-extends negative bytes, and the mask keeps bits 2 to 7;
			// header 0xFD gives registry 63.
			byte registry = (byte) ((firstByte >> 2) & MAX_REGISTRY);
			// Inverts getLength; code 3 gives 1 << 2 = 4 bytes.
			int length = 1 << ((firstByte & 0x03) - 1);
			long identifier = reader.nextValue(length);
			return new InterfaceIdentifierPDU(registry, identifier);
		}

		@Override
		public void write(PacketWriter writer, InterfaceIdentifierPDU pdu) {
			int len = pdu.getLen();
			int length = pdu.getLength();
			// Registry fills the upper six bits and the size code the lower two; registry 5 with
			// identifier 300 gives 0x16, then two bytes.
			byte firstByte = (byte) ((pdu.registry << 2) | (len));
			writer.putByte(firstByte);
			writer.putValue(pdu.identifier, length);
		}
	}
}
