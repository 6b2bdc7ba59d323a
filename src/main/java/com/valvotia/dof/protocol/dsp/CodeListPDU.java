/*
 * Encodes an attribute code followed by a list of 16-bit data values: one byte for the code, a
 * 16-bit count, then each value as a short. The constructor checks the code range and the list
 * size and copies the list, and the getter returns a fresh copy. The Adapter reads the count first
 * and then exactly that many shorts. Equality and hashing compare the encoding.
 */
package com.valvotia.dof.protocol.dsp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodeListPDU extends ProtocolDataUnit {
	
	private final short attributeCode;
	private final List<Integer> attributeDataList;
	
	public CodeListPDU(short attributeCode,
			List<Integer> attributeDataList) {
		// A null list is treated as empty, which encodes a count of 0 and makes toString print
		// only the code.
		if (attributeDataList == null) {
			attributeDataList = new ArrayList<Integer>();
		}
		if (attributeCode < 0 || attributeCode > 0xFF) {
			throw new IllegalArgumentException("attributeCode < 0 || attributeCode > 0xFF");
		}
		// The size cap matches the unsigned 16-bit count field, so 65536 entries are rejected.
		if (attributeDataList.size() > 0xFFFF) {
			throw new IllegalArgumentException("attributeDataList.size() > 0xFFFF");
		}
		this.attributeCode = attributeCode;
		this.attributeDataList = new ArrayList<Integer>(attributeDataList);
	}

	public short getAttributeCode() {
		return attributeCode;
	}

	public List<Integer> getAttributeDataList() {
		return new ArrayList<Integer>(attributeDataList);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof CodeListPDU) {
			CodeListPDU other = (CodeListPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
			
		sb.append(attributeCode);
		
		// Code 7 with the list [1, 2] prints "7:[1, 2]"; with an empty list it prints "7".
		if (!attributeDataList.isEmpty()) {
			sb.append(":").append(attributeDataList.toString());
		}
		
		return sb.toString();
	}
	
	public static CodeListPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(CodeListPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<CodeListPDU> {

		@Override
		public CodeListPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			short attributeCode = reader.nextUnsignedByte();
			int count = reader.nextUnsignedShort();
			List<Integer> attributeDataList = new ArrayList<Integer>();
			// The count read from the wire bounds this loop, and each entry uses two bytes, so a
			// count of 3 needs 6 more bytes.
			for (int i = 0; i < count; i++) {
				attributeDataList.add(reader.nextUnsignedShort());
			}
			return new CodeListPDU(attributeCode, attributeDataList);
		}

		@Override
		public void write(PacketWriter writer, CodeListPDU pdu) {
			writer.putByte(pdu.attributeCode);
			// The count is written before the entries so that read knows how many shorts to take;
			// n entries encode to 3 + 2n bytes.
			writer.putShort(pdu.attributeDataList.size());
			for (Integer attributeData : pdu.attributeDataList) {
				writer.putShort(attributeData);
			}
		}
		
	}

}
