package com.valvotia.dof.protocol.dsp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The client requests a listing of all service applications that are available within chiral space.
 */
public class QueryResponsePDU extends DSPCommandResponseFormatPDU {
	
	/**
	 * Opcode 0x0 is written as a single unsigned byte ahead of the appid list.
	 */
	public static final short OPCODE = 0x0;

	/**
	 * Holds a private copy, so the caller's list cannot change the encoding, equals or hashCode
	 * after construction.
	 */
	private final List<CompressedUnsigned16BitPDU> appidList;

	/**
	 * @param appidList It MUST contain at least one appid.
	 * @throws IllegalArgumentException appidList is null.
	 * @throws IllegalArgumentException appidList is empty.
	 * @throws IllegalArgumentException if the value of any of the appids in appidList is less than or equal to zero.
	 */
	public QueryResponsePDU(List<CompressedUnsigned16BitPDU> appidList) {
		super();
		// An empty list is rejected here, so an encoding made of only the opcode byte fails in
		// Adapter.read with IllegalArgumentException rather than MalformedBinaryException.
		if (appidList == null || appidList.isEmpty()) {
			throw new IllegalArgumentException("appidList == null || appidList.isEmpty()");
		}
		for (CompressedUnsigned16BitPDU value : appidList) {
			// A null element fails on getValue() before the range check.
			if (value.getValue() <= 0) {
				throw new IllegalArgumentException("appid <= 0");
			}
		}

		// Copy taken only after validation, so a list that fails the checks is never stored.
		this.appidList = new ArrayList<CompressedUnsigned16BitPDU>(appidList);
	}

	@Override
	public short getOpcode() {
		return OPCODE;
	}

	@Override
	public byte[] getApplicationData() {
		PacketWriter writer = new PacketWriter();
		// Appids are written back to back with no count or length prefix; the list's end is the
		// end of the data.
		for (CompressedUnsigned16BitPDU appid : appidList) {
			writer.putPDU(appid);
		}
		return writer.getBytes();
	}

	/**
	 * @return A copy of the list containing all appids.
	 */
	public List<CompressedUnsigned16BitPDU> getAppidList() {
		// Returns a fresh copy on each call, so changes to the result never reach this PDU.
		return new ArrayList<CompressedUnsigned16BitPDU>(this.appidList);
	}

	@Override
	public int hashCode() {
		// Hashing the serialized form keeps hashCode consistent with equals, which also compares
		// bytes.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof QueryResponsePDU) {
			QueryResponsePDU other = (QueryResponsePDU) obj;
			// Two PDUs are equal only if their encodings match byte for byte, so the same appids
			// in another order are not equal.
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	/**
	 * @return A {@link QueryResponsePDU} object, NEVER {@code null}.
	 * @throws BinaryFormatException {@code bytes} does not have a valid {@link QueryResponsePDU} representation.
	 */
	public static QueryResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(QueryResponsePDU.class);
	}

	public static class Adapter implements PDUAdapter<QueryResponsePDU> {

		@Override
		public QueryResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			short opCode = reader.nextUnsignedByte();
			if (opCode != OPCODE) {
				throw new MalformedBinaryException("opCode != OPCODE");
			}

			List<CompressedUnsigned16BitPDU> appidList = new ArrayList<CompressedUnsigned16BitPDU>();
			// Every byte left in the reader is taken as an appid, so this PDU must be the last
			// thing in the data it is read from.
			while (reader.hasNext()) {
				appidList.add(reader.nextCompressedUnsigned16Bit());
			}
			return new QueryResponsePDU(appidList);
		}

		@Override
		public void write(PacketWriter writer, QueryResponsePDU pdu) {
			writer.putByte(OPCODE);
			for (CompressedUnsigned16BitPDU appid : pdu.appidList) {
				writer.putPDU(appid);
			}
		}

	}

}
