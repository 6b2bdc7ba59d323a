/*
 * Models one attribute in a singly linked chain: a 7-bit identifier, up to 255 data bytes and an
 * optional next attribute. The nested attribute already exists when its parent is built. So each
 * constructor checks only its immediate successor, which keeps identifiers strictly ascending
 * along the whole chain. On the wire each link is a header byte, a length byte and the data,
 * followed recursively by the next link when the header's top bit is set. equals and hashCode
 * compare toBytes output.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.ProtocolUtil;

import java.util.Arrays;

/**
 * <p>Object Identifier Attribute PDU class</p>
 * <p>Attribute field to specify additional information. Attributes must be nested in ascending order.</p>
 * <p>
 * This class represents the following data structure:<br>
 * <code>OriginalObjectIdentifierAttribute ::= SET {<br>
 *   hasAttribute BOOLEAN,<br>
 *   attributeIdentifier Unsigned8Bit,<br>
 *   length Unsigned8Bit,<br>
 *   data SEQUENCE SIZE (length) OF Unsigned8Bit,<br>
 *   attribute OPTIONAL OriginalObjectIdentifierAttribute<br>
 * }</code><br>
 * <b>BinaryFormat</b><br>
 * <table>
 * <tr><th>Field</th><th>Bits</th></tr>
 * <tr><td>hasAttribute</td><td>1</td></tr>
 * <tr><td>attributeIdentifier</td><td>7</td></tr>
 * <tr><td>length</td><td>8</td></tr>
 * <tr><td>data</td><td>Variable</td></tr>
 * <tr><td>attribute</td><td>(binary format of this class)</td></tr>
 * </table>
 * </p>
 */
public class ObjectIdentifierAttributePDU extends ProtocolDataUnit {
	/**
	 * Upper bound for identifiers and also the mask that extracts them from the header byte in
	 * read.
	 */
	public static final byte MAX_IDENTIFIER = 0x7F;

	private final byte attributeIdentifier;
	private final byte[] data;
	private final ObjectIdentifierAttributePDU attribute;

	/**
	 * Creates Object Identifier Attribute.
	 * @param attributeIdentifier Attribute identifier, 0-127
	 * @param data Data, byte array
	 * @param attribute Attribute PDU, Object Identifier Attribute
	 */
	public ObjectIdentifierAttributePDU(byte attributeIdentifier,
			byte[] data, ObjectIdentifierAttributePDU attribute) {
		// Requires the next identifier to be strictly greater: 1 then 2 passes, while 2 then 2 or
		// 3 then 2 throws. Duplicates are therefore rejected.
		if (attribute != null && attribute.attributeIdentifier <= attributeIdentifier) {
			throw new IllegalArgumentException(
					"Attributes must be in ascending order.");
		}
		if (data == null) {
			data = new byte[] {};
		}
		// The length must fit the single length byte, so 255 bytes pass and 256 throw.
		if (data.length > 0xFF) {
			throw new IllegalArgumentException("data.length > 0xFF");
		}

		this.attributeIdentifier = attributeIdentifier;
		// Stores a copy so later changes to the caller's array do not change the attribute or its
		// encoding.
		this.data = Arrays.copyOf(data, data.length);
		this.attribute = attribute;
	}

	public byte getAttributeIdentifier() {
		return attributeIdentifier;
	}

	public byte[] getData() {
		return Arrays.copyOf(data, data.length);
	}

	public ObjectIdentifierAttributePDU getAttribute() {
		return attribute;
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
		} else if (obj != null && obj instanceof ObjectIdentifierAttributePDU) {
			ObjectIdentifierAttributePDU other = (ObjectIdentifierAttributePDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Prints the identifier, a colon and the hex data, then "|" and the next attribute,
		// recursing down the chain.
		sb.append(attributeIdentifier).append(":").append(ProtocolUtil.bytesToHexString(data));
		if (attribute != null) {
			sb.append("|").append(attribute);
		}
		return sb.toString();
	}

	// FACTORY METHODS

	public static ObjectIdentifierAttributePDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ObjectIdentifierAttributePDU.class);
	}

	public static class Adapter implements PDUAdapter<ObjectIdentifierAttributePDU> {
		@Override
		public ObjectIdentifierAttributePDU read(PacketReader reader,
				PDUContext context) throws DOFIOException {
			byte firstByte = reader.nextByte();
			// The low seven bits hold the identifier; the top bit is the continuation flag.
			byte attributeIdentifier = (byte) (firstByte & MAX_IDENTIFIER);
			boolean hasAttribute = (firstByte & 0x80) != 0;
			// Read unsigned so lengths 128 to 255 do not turn negative.
			int length = reader.nextUnsignedByte();
			byte[] data = reader.nextBytes(length);

			ObjectIdentifierAttributePDU attribute = null;
			if (hasAttribute) {
				// Recursion reads the rest of the chain. The constructor below rejects an
				// out-of-order chain with IllegalArgumentException.
				attribute = reader.nextPDU(ObjectIdentifierAttributePDU.class);
			}
			return new ObjectIdentifierAttributePDU(attributeIdentifier, data, attribute);
		}

		@Override
		public void write(PacketWriter writer, ObjectIdentifierAttributePDU pdu) {
			int hasAttribute = pdu.attribute == null ? 0 : 0x80;
			// For example, identifier 3 with a following attribute gives header 0x83.
			writer.putByte(pdu.attributeIdentifier | hasAttribute);
			// The constructor caps data at 255 bytes, so the length always fits one byte.
			writer.putByte(pdu.data.length);
			writer.putBytes(pdu.data);
			if (pdu.attribute != null) {
				writer.putPDU(pdu.attribute);
			}
		}
	}
}
