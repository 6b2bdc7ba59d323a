package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolUtil;
import com.valvotia.dof.protocol.value.ValuePDU;

import java.util.Arrays;

/**
 * <p>Object Identifier PDU class</p>
 * <p>
 * This class represents the following data structure:<br>
 * <code>OriginalObjectIdentifier ::= SEQUENCE {<br>
 *   idClass Compressed32Bit,<br>
 *   hasAttribute BOOLEAN,<br>
 *   length Unsigned8Bit SIZE (6),<br>
 *   data SEQUENCE SIZE (length) OF Unsigned8Bit,<br>
 *   attribute SET OF OriginalObjectIdentifierAttribute<br>
 * }</code><br>
 * <b>BinaryFormat</b><br>
 * <table>
 * <tr><th>Field</th><th>Bits</th></tr>
 * <tr><td>idClass</td><td>(binary format of Compressed32Bit PDU)</td></tr>
 * <tr><td>hasAttribute</td><td>1</td></tr>
 * <tr><td>length</td><td>6</td></tr>
 * <tr><td>data</td><td>Variable</td></tr>
 * <tr><td>attribute</td><td>(binary format of Object Identifier Attribute)</td></tr>
 * </table>
 * </p>
 */
public class ObjectIdentifierPDU extends ValuePDU {
	/**
	 * The data length shares its byte with the attribute flag, leaving 6 bits, so the maximum is
	 * 63.
	 */
	public static final int MAX_BASE_LENGTH = 0x3F;
	/**
	 * Class 0 with no data and no attribute. A MulticastOIDPDU differs from this only by carrying
	 * an attribute.
	 */
	public static final ObjectIdentifierPDU BROADCAST = new ObjectIdentifierPDU(
			new CompressedUnsigned32BitPDU(0), null, null);

	private final CompressedUnsigned32BitPDU idClass;
	private final byte[] data;
	private final ObjectIdentifierAttributePDU attribute;

	/**
	 * Creates an Object Identifier
	 * 
	 * @param idClass
	 *            Class of specified entity
	 * @param data
	 *            Unique identifier for specified entity or destination address,
	 *            0-63 bytes
	 * @param attribute
	 *            Attributes, Object Identifier Attribute
	 */
	public ObjectIdentifierPDU(CompressedUnsigned32BitPDU idClass, byte[] data,
			ObjectIdentifierAttributePDU attribute) {
		if (idClass == null) {
			throw new IllegalArgumentException("idClass == null");
		}
		if (data == null) {
			data = new byte[] {};
		}
		// A longer length would spill into the flag bits of the length byte.
		if (data.length > MAX_BASE_LENGTH) {
			throw new IllegalArgumentException("data.length > MAX_BASE_LENGTH");
		}

		this.idClass = idClass;
		this.data = Arrays.copyOf(data, data.length);
		this.attribute = attribute;
	}

	public CompressedUnsigned32BitPDU getIdClass() {
		return idClass;
	}

	public byte[] getData() {
		return Arrays.copyOf(data, data.length);
	}

	public ObjectIdentifierAttributePDU getAttribute() {
		return attribute;
	}

	@Override
	public int hashCode() {
		// Equality uses the encoded bytes and instanceof. A subclass instance therefore equals a
		// plain ObjectIdentifierPDU with the same class, data and attribute.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof ObjectIdentifierPDU) {
			ObjectIdentifierPDU other = (ObjectIdentifierPDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The output format is "[class:{hex}(attribute)]", and the part in parentheses appears
		// only when an attribute is present.
		sb.append("[").append(idClass).append(":{")
				.append(ProtocolUtil.bytesToHexString(data)).append("}");
		if (attribute != null) {
			sb.append("(").append(attribute).append(")");
		}
		sb.append("]");
		return sb.toString();
	}

	// FACTORY METHODS

	public static ObjectIdentifierPDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ObjectIdentifierPDU.class);
	}

	public static class Adapter implements PDUAdapter<ObjectIdentifierPDU> {
		@Override
		public ObjectIdentifierPDU read(PacketReader reader, PDUContext context)
				throws DOFIOException {
			CompressedUnsigned32BitPDU idClass = reader
					.nextCompressedUnsigned32Bit();
			byte lengthByte = reader.nextByte();
			boolean hasAttribute = (lengthByte & 0x80) != 0;
			// Bit 7 is the attribute flag and the low 6 bits are the length. Bit 6 is ignored on
			// read and never set on write.
			int length = lengthByte & 0x3F;

			byte[] data = reader.nextBytes(length);
			ObjectIdentifierAttributePDU attribute = null;
			if (hasAttribute) {
				attribute = reader.nextPDU(ObjectIdentifierAttributePDU.class);
			}
			// This always returns the plain type. Subclass adapters check and narrow the result
			// themselves.
			return new ObjectIdentifierPDU(idClass, data, attribute);
		}

		@Override
		public void write(PacketWriter writer, ObjectIdentifierPDU pdu) {
			writer.putPDU(pdu.idClass);
			int baseLength = pdu.data.length;
			// For example, 16 data bytes with an attribute give the length byte 0x90.
			writer.putByte(baseLength | (pdu.attribute == null ? 0
					: 0x80));
			writer.putBytes(pdu.data);
			if (pdu.attribute != null) {
				writer.putPDU(pdu.attribute);
			}
		}
	}
}
