/*
 * Encodes one attribute-value option as a one-byte code, a 16-bit data value, a one-byte length
 * and that many value bytes. The constructor rejects values the wire format cannot hold, so write
 * never has to truncate, and the Adapter's read builds the object through the same constructor.
 * Value bytes are copied on the way in and on the way out. Equality and hashing compare the
 * encoding.
 */
package com.valvotia.dof.protocol.dsp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.ProtocolUtil;

import java.util.Arrays;

public class AttributeValuePairPDU extends ProtocolDataUnit {
	
	private final short attributeCode;
	private final int attributeData;
	private final byte[] valueData;
	
	public AttributeValuePairPDU(short attributeCode,
			int attributeData,
			byte[] valueData) {
		
		// The code must fit one unsigned byte (0 to 255) and the data must fit an unsigned short
		// (0 to 65535); for example, 256 or -1 is rejected.
		if (attributeCode < 0 || attributeCode > 0xFF) {
			throw new IllegalArgumentException("attributeCode < 0 || attributeCode > 0xFF");
		}
		if (attributeData < 0 || attributeData > 0xFFFF) {
			throw new IllegalArgumentException("attributeData < 0 || attributeData > 0xFFFF");
		}
		// A null value is treated as empty, so the encoded length byte is 0 and toString omits the
		// value part.
		if (valueData == null) {
			valueData = new byte[0];
		}
		// The length has to fit the single length byte: 255 value bytes are accepted and 256 are
		// rejected.
		if (valueData.length > 0xFF) {
			throw new IllegalArgumentException("valueData.length > 0xFF");
		}
		this.attributeCode = attributeCode;
		this.attributeData = attributeData;
		this.valueData = Arrays.copyOf(valueData, valueData.length);
	}

	public short getAttributeCode() {
		return attributeCode;
	}

	public int getAttributeData() {
		return attributeData;
	}

	public byte[] getValueData() {
		return Arrays.copyOf(valueData, valueData.length);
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
		} else if (obj != null && obj instanceof AttributeValuePairPDU) {
			AttributeValuePairPDU other = (AttributeValuePairPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
			
		// With code 5, data 300 and no value bytes, this produces "5:300".
		sb.append(attributeCode).append(":").append(attributeData);
		if (valueData.length > 0) {
			sb.append(":{").append(ProtocolUtil.bytesToHexString(valueData)).append("}");
		}
		
		return sb.toString();
	}
	
	public static AttributeValuePairPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(AttributeValuePairPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<AttributeValuePairPDU> {

		@Override
		public AttributeValuePairPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// Unsigned reads keep the code and data inside the constructor's ranges, so a
			// well-formed buffer passes its checks.
			short attributeCode = reader.nextUnsignedByte();
			int attributeData = reader.nextUnsignedShort();
			int length = reader.nextUnsignedByte();
			byte[] valueData = reader.nextBytes(length);
			return new AttributeValuePairPDU(attributeCode, attributeData, valueData);
		}

		@Override
		public void write(PacketWriter writer, AttributeValuePairPDU pdu) {
			writer.putByte(pdu.attributeCode);
			writer.putShort(pdu.attributeData);
			// The encoded size is 4 plus the value length; for example, 3 value bytes give 7 bytes
			// in total.
			writer.putByte(pdu.valueData.length);
			writer.putBytes(pdu.valueData);
		}
		
	}

}
