/*
 * Holds an undecoded run of value bytes. Reading takes everything left in the reader, and writing
 * puts the stored bytes back unchanged, so a value list must be the final field of any PDU that
 * encodes one.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

/**
 * The Value List PDU represents the list of all values.
 */
public class ValueListPDU extends ProtocolDataUnit {

	/**
	 * The array is stored and returned by reference, and may be null, in which case nothing is
	 * written.
	 */
	private byte[] data;

	public ValueListPDU(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) {
			result = true;
		} else if(obj != null && obj instanceof ValueListPDU) {
			ValueListPDU other = (ValueListPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	public static ValueListPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ValueListPDU.class);
	}

	public static class Adapter implements PDUAdapter<ValueListPDU> {

		@Override
		public ValueListPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Consumes the rest of the reader's input, so any field placed after a value list
			// would be absorbed into it.
			byte[] data = reader.getRemaining();
			return new ValueListPDU(data);
		}

		@Override
		public void write(PacketWriter writer, ValueListPDU pdu) {
			// A null array writes zero bytes rather than failing.
			if(pdu.data != null) writer.putBytes(pdu.data);
		}

	}

}
