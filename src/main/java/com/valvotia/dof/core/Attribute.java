package com.valvotia.dof.core;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.core.string.HexFieldStringAdapter;
import com.valvotia.dof.core.string.StringFieldStringAdapter;
import com.valvotia.dof.protocol.type.ObjectIdentifierAttributePDU;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Contains an object identifier attribute.  An object identifier attribute
 * describes a property of an instance, Type, Object, or Domain.  An attribute is sort of
 * like a DNS record: it associates a name with some data.  Note that system attributes
 * may reside in the range [0, 127] and should be globally unique, where as user defined
 * attributes should always reside in the range [128, 255].
 *
 */
public class Attribute implements Comparable<Attribute> {
	// The identifier values
	public static final byte SESSION = 1;

	/** The maximum attribute identifier */
	public static final byte MAX_IDENTIFIER = 127;

	/** The unique identifier number for this attribute */
	private final byte attributeIdentifier;

	/** The data for this object attribute */
	private final byte[] data;

	/**
	 * Creates a new instance with the specified identifier and contents.  Note that the
	 * specified data is copied by this method.
	 *
	 * <p>
	 * Note that the protected access modifier is used in order to prevent illegal
	 * overloading.
	 *
	 * @param attributeIdentifier  the identifier for the attribute.
	 * @param data  the attribute data.
	 */
	protected Attribute(byte attributeIdentifier, byte[] data) {
		// Null data is stored as an empty array, so the field is never null and hashCode, equals,
		// compareTo and getData need no null checks.
		if (data == null) {
			data = new byte[0];
		}

		this.attributeIdentifier = attributeIdentifier;
		// The caller's array is copied, so later changes to it cannot alter this attribute or its
		// hash code while it sits in a set or map.
		this.data = Arrays.copyOf(data, data.length);
	}

	/**
	 * Returns the unique identifier for this object identifier attribute.
	 *
	 * @return  a unique identifier code for this attribute.
	 */
	public byte getAttributeIdentifier() {
		return this.attributeIdentifier;
	}

	/**
	 * Returns the attribute data stored in this object identifier attribute.
	 * Note that for formats that are ASCII encoded, the bytes returned will be encoded
	 * with the extended ASCII standard ISO-8859-1/8859-1.
	 *
	 * @return  the data contained in this attribute.
	 */
	public byte[] getData() {
		// A copy is returned so callers cannot modify the stored bytes.
		return Arrays.copyOf(this.data, this.data.length);
	}

	/**
	 * Returns the protocol data unit (PDU) represented by this object identifier
	 * attribute.
	 *
	 * @return  the protocol data unit (PDU) that represents this object identifier
	 * attribute.
	 */
	public ObjectIdentifierAttributePDU getPDU() {
		return new ObjectIdentifierAttributePDU(this.attributeIdentifier,
				this.data,
				null);
	}

	/**
	 * Returns a byte array containing the binary data representation
	 * of this object identifier attribute.
	 *
	 * @return  a byte array containing the binary data representation
	 * of this object identifier attribute.
	 */
	public byte[] toBytes() {
		return this.getPDU().toBytes();
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		return new FormatStringWriter().putObject(this).toString();
	}

	/** @see Object#hashCode() */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		// For identifier 1 with empty data, Arrays.hashCode gives 1, so the result is (31 + 1) *
		// 31 + 1 = 993.
		int result = PRIME + this.attributeIdentifier;
		return result*PRIME + Arrays.hashCode(this.data);
	}

	/** @see Object#equals(Object) */
	@Override
	public boolean equals(Object obj) {
		boolean result = true;

		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (this.getClass() != obj.getClass()) {
			result = false;
		} else {
			Attribute other = (Attribute) obj;
			if (this.attributeIdentifier != other.attributeIdentifier) {
				result = false;
			} else if (!Arrays.equals(this.data, other.data)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns an object identifier attribute that represents the specified object identifier
	 * attribute protocol data unit (PDU).
	 *
	 * @param pdu  the protocol data unit (PDU) that represents the object identifier
	 * attribute.
	 *
	 * @return  the created object identifier attribute that represents the specified protocol data unit
	 * (PDU).  This method does not result in null.
	 */
	public static Attribute create(ObjectIdentifierAttributePDU pdu) {
		return new Attribute(pdu.getAttributeIdentifier(), pdu.getData());
	}

	/**
	 * Returns an object identifier attribute that represents the specified standard format string
	 * that can be parsed by the default format string object reader.
	 * .
	 * @param standardFormat  the standard format encoding of the object identifier
	 * attribute in a format string.
	 *
	 * @return  the created object identifier attribute that represents the specified standard format
	 * string.  This method does not return null.
	 */
	public static Attribute create(String standardFormat) {
		if (standardFormat == null) {
			throw new IllegalArgumentException("standardFormat == null");
		}

		return new FormatStringReader(standardFormat).nextObject(Attribute.class);
	}

	/**
	 * Returns the decoded object identifier attribute that is represented
	 * by the specified binary formatted data.
	 *
	 * @param bytes  the binary representation of the object identifier attribute.  This
	 * value must not be null or empty.
	 *
	 * @return  the decoded object identifier attribute.  This method does not return null.
	 *
	 * @throws BinaryFormatException  if the binary formatted attribute is invalid for
	 * any reason.
	 */
	public static Attribute create(byte[] bytes) throws BinaryFormatException {
		return create(ObjectIdentifierAttributePDU.fromBytes(bytes));
	}

	/**
	 * Returns an object identifier attribute with the specified identifier and
	 * data contents.
	 *
	 * @param attributeIdentifier  the unique identifier number for the attribute.
	 * @param data  the object identifier attribute data contents.
	 *
	 * @return  the created object identifier attribute.  This method does not return null.
	 */
	public static Attribute create(byte attributeIdentifier, byte[] data) {
		return new Attribute(attributeIdentifier, data);
	}

	/** @see Comparable#compareTo(Object) */
	@Override
	public int compareTo(Attribute o) {
		// A null argument yields 1, so this attribute orders after null.
		int result = 1;

		if (o != null) {
			// Identifiers are compared as signed bytes, so a value above 127 passed through
			// create(byte, byte[]) is negative and sorts before 0.
			if (this.attributeIdentifier < o.attributeIdentifier) {
				result = -1;
			} else if (this.attributeIdentifier > o.attributeIdentifier) {
				result = 1;
			} else {
				// With equal identifiers, the data decides as unsigned bytes, and a shorter prefix
				// sorts first.
				result = BinaryUtil.compare(this.data, o.data);
			}
		}

		return result;
	}

	/**
	 * Defines a string object adapter for arrays of object identifier attributes.
	 */
	public static class ArrayStringAdapter implements FormatStringAdapter<Attribute[]> {
		/** @see FormatStringAdapter#read(FormatStringReader) */
		@Override
		public Attribute[] read(FormatStringReader reader) throws DOFIOException {
			Attribute[] results;

			// If the value is empty, then there are no items
			if (reader.nextChar() != '(') {
				results = new Attribute[0];
			} else {
				ArrayList<Attribute> attributes = new ArrayList<Attribute>();

				// An opening '(' must be followed by at least one attribute, with further
				// attributes separated by '|'.
				attributes.add(reader.nextObject(Attribute.class));
				while (reader.peekChar() == '|') {
					reader.nextChar();
					attributes.add(reader.nextObject(Attribute.class));
				}

				if (reader.nextChar() != ')') {
					throw new MalformedStringException("AVP Block must end with )");
				}

				results = attributes.toArray(new Attribute[] {});
			}

			return results;
		}

		/** @see FormatStringAdapter#write(FormatStringWriter, Object) */
		@Override
		public void write(FormatStringWriter writer, Attribute[] object) {
			// A null or empty array writes nothing, and read turns that back into an empty array
			// when the next character is not '('.
			if (object != null && object.length != 0) {
				writer.putChar('(');

				for(int i = 0; i < object.length; i++) {
					if (i != 0) {
						writer.putChar('|');
					}

					writer.putObject(object[i]);
				}

				writer.putChar(')');
			}
		}
	}

	/**
	 * Defines a string object adapter for object identifier attributes.
	 */
	public static class StringAdapter implements FormatStringAdapter<Attribute> {
		/** The formatter for hex string fields */
		private final HexFieldStringAdapter hexFieldAdapter;

		/** The formatter for string fields */
		private final StringFieldStringAdapter stringFieldAdapter;

		/**
		 * Creates a new object.
		 */
		public StringAdapter() {
			this.hexFieldAdapter = new HexFieldStringAdapter();
			this.stringFieldAdapter = new StringFieldStringAdapter();
		}

		/**
		 * @see FormatStringAdapter#read(FormatStringReader)
		 */
		@Override
		public Attribute read(FormatStringReader reader) throws DOFIOException {
			byte type;

			// First, get the attribute identifier
			long value = reader.nextObject(Long.class).longValue();
			// The range 0..MAX_IDENTIFIER is checked on the long before narrowing, so 200 is
			// rejected instead of wrapping to (byte) -56.
			if (value > MAX_IDENTIFIER || value < 0) {
				throw new MalformedStringException("Attribute identifier must be positive and no more than DOFObjectID.Attribute.MAX_IDENTIFIER");
			}
			type = (byte)value;

			// Now separate identifier from data
			if (reader.nextChar() != ':') {
				throw new MalformedStringException("AVP must be delimited with a :");
			}

			// Now the data, and build the ID
			final byte[] data;
			// A '[' starts a nested object ID, whose binary encoding becomes the data; anything
			// else is read as a byte array.
			if (reader.peekChar() == '[') {
				data = reader.nextObject(ObjectID.class).toBytes();
			} else {
				data = reader.nextObject(byte[].class);
			}

			return create(type, data);
		}

		/**
		 * @see FormatStringAdapter#write(FormatStringWriter, Object)
		 */
		@Override
		public void write(FormatStringWriter writer, Attribute object) {
			// The identifier is written as a Long so that read can parse it back with
			// nextObject(Long.class).
			writer.putObject(new Long(object.getAttributeIdentifier()));
			writer.putChar(':');

			// Try the object ID
			try {
				ObjectID oid = ObjectID.create(object.getData());
				writer.putObject(oid);
			} catch (Exception e) {
				// Try hex or strings now
				byte[] data = object.getData();
				// Only bytes in the printable range [32, 126] are written as a string field; any
				// other byte forces hex.
				if (BinaryUtil.isValidAscii(data)) {
					writer.putObject(data, stringFieldAdapter);
				} else {
					writer.putObject(data, hexFieldAdapter);
				}
			}
		}
	}
}
