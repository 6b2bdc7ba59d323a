/*
 * Wraps a UUID as a value PDU encoded on the wire as exactly 16 raw bytes, with no length or type
 * prefix. The constructor and getter both copy the array, so callers cannot change the held bytes,
 * and equality and hashing compare the encoded bytes.
 */
package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A PDU representing a UUID
 *
 */
public class UUIDPDU extends ValuePDU {

	private final byte[] value;

	public UUIDPDU(byte[] value) {
		// Null and any length other than 16 are rejected, so every instance holds exactly 16
		// bytes, which lets the adapter read and write a fixed size.
		if (value == null) {
			throw new IllegalArgumentException("value == null");
		} else if(value.length != 16 ) {
			throw new IllegalArgumentException("value.length != 16");
		}
		this.value = Arrays.copyOf(value, value.length);
	}

	public byte[] getValue() {
		return Arrays.copyOf(value, value.length);
	}

	@Override
	public String toString() {
		return "UUID [value=" + Arrays.toString(value) + "]";
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if( this == obj) {
			result = true;
		} else if (obj != null && obj instanceof UUIDPDU) {
			UUIDPDU other = (UUIDPDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

	public static UUIDPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(UUIDPDU.class);
	}


	/**
	 * {@link PDUAdapter} for {@link UUIDPDU}
	 *
	 */
	public static class Adapter implements PDUAdapter<UUIDPDU> {
		@Override
		public UUIDPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Exactly 16 bytes are read because the encoding carries no length of its own.
			return new UUIDPDU(reader.nextBytes(16));
		}

		@Override
		public void write(PacketWriter writer, UUIDPDU pdu) {
			writer.putBytes(pdu.value);
		}
	}
}
