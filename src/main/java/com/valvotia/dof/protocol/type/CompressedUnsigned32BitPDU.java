/*
 * Encodes an unsigned value up to 0x3FFFFFFF in one, two or four bytes. A first byte starting with
 * 0 stands alone, 10 starts a two-byte form and 11 a four-byte form. In the longer forms, the low
 * six bits of the first byte carry the value's top bits and the following bytes carry the rest,
 * most significant first. There is no three-byte form, so every value from 16384 up takes four
 * bytes. Equality and hashing compare this encoding.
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

public class CompressedUnsigned32BitPDU extends ProtocolDataUnit {

	public static final int MIN_VALUE = 0x00; // 0
	public static final int MAX_VALUE = 0x3FFFFFFF; // 1,073,741,823

	private final int value;

	public CompressedUnsigned32BitPDU(int value) {
		super();

		// Validation
		if (value < MIN_VALUE || value > MAX_VALUE) {
			throw new IllegalArgumentException("value < MIN_VALUE || value > MAX_VALUE");
		}

		this.value = value;
	}

	public int getValue() {
		return value;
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
			CompressedUnsigned32BitPDU other = (CompressedUnsigned32BitPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}

		return result;
	}

	public static CompressedUnsigned32BitPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(CompressedUnsigned32BitPDU.class);
	}

	public static class Adapter implements PDUAdapter<CompressedUnsigned32BitPDU> {

		@Override
		public CompressedUnsigned32BitPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			CompressedUnsigned32BitPDU pdu;

			// '11' is tested before '10' because both patterns have the high bit set.
			byte firstByte = reader.nextByte();

			// Two high bits are '11'
			if ((firstByte & 0b11000000) == 0b11000000) {
				// Process the three following bytes
				int b0 = firstByte & 0b00111111; // Remove first two bits
				int b1 = reader.nextByte() & 0x00FF;
				int b2 = reader.nextByte() & 0x00FF;
				int b3 = reader.nextByte() & 0x00FF;

				// Merge bytes
				int value = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;

				// Example: 0xC0 0x00 0x4E 0x20 gives 0x00004E20 = 20000; with b0 at most 0x3F, the
				// shift by 24 cannot reach the sign bit.
				pdu = new CompressedUnsigned32BitPDU(value);

				// Two high bits are '10'
			} else if ((firstByte & 0b10000000) == 0b10000000) {
				// Process second byte
				int b0 = firstByte & 0b00111111; // Remove first two bits
				// Example: 0xBF 0xFF gives b0 = 0x3F and b1 = 0xFF, so 0x3FFF = 16383, the largest
				// two-byte value.
				int b1 = reader.nextByte() & 0x00FF;

				// Merge bytes
				int value = (b0 << 8) | b1;

				pdu = new CompressedUnsigned32BitPDU(value);
			} else {
				// The high bit is clear, so the value is 0 to 127.
				pdu = new CompressedUnsigned32BitPDU(firstByte);
			}

			return pdu;
		}

		@Override
		public void write(PacketWriter writer, CompressedUnsigned32BitPDU pdu) {
			if (pdu.value <= 127) {
				writer.putByte((byte) pdu.value);
			} else if (pdu.value <= 16383) { // 2 bytes
				// 16383 is 0x3FFF, the largest value that fits in 6 + 8 bits; 16384 moves to the
				// four-byte form.
				writer.putByte((byte) (((pdu.value >> 8) & 0b00111111) | 0b10000000));
				writer.putByte((byte) (pdu.value & 0xFF));
			} else { // 4 bytes
				// Example: 20000 is 0x00004E20, written as 0xC0 0x00 0x4E 0x20.
				writer.putByte((byte) (((pdu.value >> 24) & 0b00111111) | 0b11000000));
				writer.putByte((byte) ((pdu.value >> 16) & 0xFF));
				writer.putByte((byte) ((pdu.value >> 8) & 0xFF));
				writer.putByte((byte) (pdu.value & 0xFF));
			}
		}
	}
}
