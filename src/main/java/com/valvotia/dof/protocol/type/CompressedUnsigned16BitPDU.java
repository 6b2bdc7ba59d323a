/*
 * Encodes an unsigned value up to 0x7FFF in one or two bytes and decodes it back. Values up to 127
 * take one byte with the high bit clear. Larger values take two bytes: the first has its high bit
 * set and carries the top 7 bits of the value. Equality and hashing compare this encoding.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

public class CompressedUnsigned16BitPDU extends ProtocolDataUnit {

	public static final int MIN_VALUE = 0x00; // 0
	public static final int MAX_VALUE = 0x7FFF; // 32,767

	private final short value;

	public CompressedUnsigned16BitPDU(int value) {
		super();

		// Validation
		if (value < MIN_VALUE || value > MAX_VALUE) {
			throw new IllegalArgumentException("value < MIN_VALUE || value > MAX_VALUE");
		}

		// The cast to short cannot go negative because the range check stops at 0x7FFF.
		this.value = (short) value;
	}

	public short getValue() {
		return value;
	}

	public int getLength() {
		// Follows the write rule: 127 takes 1 byte and 128 takes 2.
		return value > 0x7F ? 2 : 1;
	}

	@Override
	public byte[] toBytes() {
		PacketWriter writer = new PacketWriter(2);
		// Encodes through this type's own adapter into a writer sized for the two-byte maximum.
		writer.putPDU(this);
		return writer.getBytes();
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (this == obj) {
			result = true;

		} else if (obj != null && getClass() == obj.getClass()) {
			CompressedUnsigned16BitPDU other = (CompressedUnsigned16BitPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}

		return result;
	}

	public static CompressedUnsigned16BitPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(CompressedUnsigned16BitPDU.class);
	}

	public static class Adapter implements PDUAdapter<CompressedUnsigned16BitPDU> {

		@Override
		public CompressedUnsigned16BitPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			CompressedUnsigned16BitPDU pdu;

			byte firstByte = reader.nextByte();

			// High bit is '1'
			if ((firstByte & 0b10000000) > 0) {
				// Process second byte
				int b0 = firstByte & 0b01111111; // Remove first bit
				// Example: bytes 0x81 0x2C give b0 = 0x01 and b1 = 0x2C, merged to 0x012C = 300.
				int b1 = reader.nextByte() & 0x00FF;

				// Merge bytes
				int value = (b0 << 8) | b1;

				pdu = new CompressedUnsigned16BitPDU(value);
			} else {
				// The high bit is clear here, so the byte holds 0 to 127 and widens to a
				// non-negative int.
				pdu = new CompressedUnsigned16BitPDU(firstByte);
			}

			return pdu;
		}

		@Override
		public void write(PacketWriter writer, CompressedUnsigned16BitPDU pdu) {
			if (pdu.value <= 127) {
				writer.putByte((byte) pdu.value);
			} else {
				// Example: 300 is 0x012C, so the first byte is 0x01 | 0x80 = 0x81 and the second
				// is 0x2C.
				writer.putByte((byte) (((pdu.value >> 8) & 0xFF) | 0b10000000));
				writer.putByte((byte) (pdu.value & 0xFF));
			}
		}
	}
}
