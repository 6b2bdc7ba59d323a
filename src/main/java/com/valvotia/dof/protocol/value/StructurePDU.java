/*
 * Holds an ordered array of value PDUs as one structured value and encodes it as the plain
 * concatenation of each element's own encoding, with no count or length in front. Equality and
 * hashing both compare those encoded bytes, so two structures whose elements encode the same way
 * are equal even when built from distinct objects.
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
 * A PDU representing a structured set of PDUs
 *
 */
public class StructurePDU extends ValuePDU {
	private final ValuePDU[] values;

	public StructurePDU(ValuePDU[] values) {
		this.values = values;
	}

	public ValuePDU[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "Structure [values=" + Arrays.toString(values) + "]";
	}

	@Override
	public int hashCode() {
		// Hashing the encoded bytes keeps hashCode consistent with equals, which compares the same
		// bytes.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if( this == obj) {
			result = true;
		} else if (obj != null && obj instanceof StructurePDU) {
			StructurePDU other = (StructurePDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

	public static StructurePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(StructurePDU.class);
	}


	/**
	 * {@link PDUAdapter} for {@link StructurePDU}
	 *
	 */
	public static class Adapter implements PDUAdapter<StructurePDU> {
		@Override
		public StructurePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// TODO Implement
			throw new UnsupportedOperationException("Values containing values not yet implemented.");
		}

		@Override
		public void write(PacketWriter writer, StructurePDU pdu) {
			// Elements are written back to back in array order, and nothing marks where one
			// element ends and the next begins.
			for (ValuePDU v : pdu.getValues()) {
				writer.putPDU(v);
			}
		}
	}
}
