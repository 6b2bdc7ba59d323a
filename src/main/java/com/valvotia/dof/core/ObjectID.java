package com.valvotia.dof.core;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.core.string.HexFieldStringAdapter;
import com.valvotia.dof.core.string.StringFieldStringAdapter;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierAttributePDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ObjectID like object identifiers with method to convert to multiple representations.
 */
public class ObjectID extends Value implements Comparable<ObjectID>
{
	/* ------------ Well-known OID Classes ------------ */
	// @formatter:off
	/** {@link ObjectID#CLASS_BROADCAST} ID Class */
	public static final int CLASS_BROADCAST = 0;
	/** {@link ObjectID#CLASS_MAC} ID Class */
	public static final int CLASS_MAC = 2;
	/** {@link ObjectID#CLASS_EMAIL} ID Class */
	public static final int CLASS_EMAIL = 3;
	/** {@link ObjectID#CLASS_IPV4} ID Class */
	public static final int CLASS_IPV4 = 4;
	/** {@link ObjectID#CLASS_IPV6} ID Class */
	public static final int CLASS_IPV6 = 5;
	/** {@link ObjectID#CLASS_DOMAIN} ID Class */
	public static final int CLASS_DOMAIN = 6;
	/** {@link ObjectID#CLASS_LODLC} ID Class */
	public static final int CLASS_LODLC = 7;
	/** {@link ObjectID#CLASS_AS} ID Class */
	public static final int CLASS_AS = 8;
	/** {@link ObjectID#CLASS_EUI48} ID Class */
	public static final int CLASS_EUI48 = 9;
	/** {@link ObjectID#CLASS_EUI64} ID Class */
	public static final int CLASS_EUI64 = 10;
	/** {@link ObjectID#CLASS_HIDLC} ID Class */
	public static final int CLASS_HIDLC = 11;
	/** {@link ObjectID#CLASS_SMART_ENERGY_SYSTEM_SERIAL_NUMBER} ID Class */
	public static final int CLASS_SMART_ENERGY_SYSTEM_SERIAL_NUMBER = 12;
	/** {@link ObjectID#CLASS_AWS_RESOURCE_ID} ID Class */
	public static final int CLASS_AWS_RESOURCE_ID = 13;
	/** {@link ObjectID#CLASS_VARIABLE_AS} ID Class */
	public static final int CLASS_VARIABLE_AS = 15;
	/** {@link ObjectID#CLASS_GUID} ID Class */
	public static final int CLASS_GUID = 128;
	/** {@link ObjectID#CLASS_ODP} ID Class */
	public static final int CLASS_ODP = 127;
	// @formatter:on

	/** Maximum ID Class value */
	public static final int MAX_IDENTIFIER = 1073741823;

	/** Maximum Data Length */
	public static final int MAX_DATA_LENGTH = 63;

	/*------------ Well-known Object Identifiers ------------ */
	public static final ObjectID BROADCAST = new ObjectID(CLASS_BROADCAST, null, null);

	/*------------ Object Identifier Instance Data ------------*/
	protected final int idClass;
	protected final byte[] data;
	// Associate attributes with identifiers.
	protected final Map<Byte, Attribute> attributes;

	/**
	 * 
	 * @param idClass
	 *            Class of identifier sub-type
	 * @param data
	 *            Signature of Identifier
	 * @param attributelist
	 *            Collection of attributes
	 */
	protected ObjectID(int idClass, byte[] data, Collection<Attribute> attributelist)
	{
		// Only negative classes are rejected here. MAX_IDENTIFIER is not checked in this
		// constructor.
		if (idClass < 0) {
			throw new IllegalArgumentException("idClass < 0");
		}

		// A null data array becomes zero-length, so BROADCAST serializes with empty data.
		if (data == null) {
			data = new byte[0];
		}

		if (attributelist == null) {
			attributelist = new ArrayList<Attribute>();
		}

		this.idClass = idClass;
		// The array is copied on the way in, and getData copies it on the way out. Changing a
		// caller's array therefore never changes this identifier.
		this.data = Arrays.copyOf(data, data.length);
		this.attributes = new HashMap<Byte, Attribute>();

		// Index the attributes by their identifier.
		for (Attribute a : attributelist) {
			// Attributes are keyed by identifier byte, so for duplicate identifiers the last one
			// in the collection wins.
			this.attributes.put(a.getAttributeIdentifier(), a);
		}
	}

	/**
	 * Getter for the ID Class
	 * 
	 * @return idClass
	 */
	public int getIDClass()
	{
		return idClass;
	}

	/**
	 * Getter for the Object Identifier.
	 * 
	 * @return ID Data
	 */
	public byte[] getData()
	{
		return Arrays.copyOf(data, data.length);
	}

	/**
	 * Look-up method for attributes on an OID.
	 * 
	 * @return if the OID has any attributes.
	 */
	public boolean hasAttributes()
	{
		return !attributes.isEmpty();
	}

	/**
	 * Strips all the attributes off of this ObjectID.
	 * 
	 * @return base oid with no attributes, but the same class id and data.
	 */
	public ObjectID getBase()
	{
		// The internal array can be passed here because the constructor copies it.
		return create(idClass, data, null);
	}

	/**
	 * Look-up method for attributes on an OID.
	 * 
	 * @param identifier
	 * @return the requested attribute or null.
	 */
	public Attribute getAttribute(byte identifier)
	{
		return attributes.get(identifier);
	}

	/**
	 * Accessor for all attributes on an OID.
	 * 
	 * @return set of all attributes
	 */
	public Set<Attribute> getAttributes()
	{
		return new HashSet<Attribute>(attributes.values());
	}

	/**
	 * Indicates if this OID represents the broadcast address.
	 * 
	 * @return if this OID represents the broadcast address.
	 */
	public boolean isBroadcast()
	{
		// Only class and attributes are checked. Data of any length still counts as broadcast.
		return (this.idClass == CLASS_BROADCAST && this.attributes.isEmpty());
	}

	/**
	 * Given a map of attributes, builds a linked list of attribute pdu objects.
	 * The list of attribute is sorted with the lowest attribute being the
	 * first entry.
	 * 
	 * @param attributes
	 *            map of attributes
	 * @return linked list of attribute pdus
	 */
	private static ObjectIdentifierAttributePDU buildAttributePDU(Map<Byte, Attribute> attributes)
	{
		// Sorting ascending and building from the tail makes the head the lowest identifier. For
		// keys 1, 3, 7 the loop builds 7, then 3->7, then 1->3->7. An empty map yields null,
		// meaning no attribute chain.
		List<Byte> keys = new ArrayList<Byte>(attributes.keySet());
		Collections.sort(keys);
		ObjectIdentifierAttributePDU next = null;

		for (int i = keys.size() - 1; i >= 0; i--) {
			Attribute a = attributes.get(keys.get(i));
			next = new ObjectIdentifierAttributePDU(a.getAttributeIdentifier(), a.getData(), next);
		}

		return next;
	}

	/**
	 * Represents the ObjectID with the given data as an Object Identifier PDU.
	 * 
	 * @return Object Identifier PDU
	 */
	@Override
	public ObjectIdentifierPDU getPDU()
	{
		ObjectIdentifierAttributePDU attributePDU = buildAttributePDU(attributes);
		return new ObjectIdentifierPDU(new CompressedUnsigned32BitPDU(idClass), data, attributePDU);
	}

	/**
	 * Serializes object to a new byte array.
	 * 
	 * @return byte array of object PDU
	 */
	public byte[] toBytes()
	{
		return getPDU().toBytes();
	}

	@Override
	public String toString()
	{
		return new FormatStringWriter().putObject(this).toString();
	}

	@Override
	public int hashCode()
	{
		// Hashing the serialized form keeps hashCode consistent with equals. Attribute order never
		// matters because buildAttributePDU sorts the attributes. Each call serializes the whole
		// identifier.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;

		if (this == obj) {
			result = true;
		}
		else if (obj != null && obj instanceof ObjectID) {
			ObjectID other = (ObjectID) obj;
			// instanceof lets a SourceID and an ObjectID with the same class and data compare
			// equal.
			result = Arrays.equals(toBytes(), other.toBytes());
		}

		return result;
	}

	/**
	 * Adapts Format String Functionality.
	 */
	private static class FormatOIDStringAdapter implements FormatStringAdapter<ObjectID>
	{
		private final HexFieldStringAdapter hexFieldAdapter = new HexFieldStringAdapter();
		private final StringFieldStringAdapter stringFieldAdapter = new StringFieldStringAdapter();

		/**
		 * Attributes are only allowed to follow the data field:
		 * [class:data(attributes)].
		 * 
		 * @param reader
		 * @return ObjectID
		 * @throws DOFIOException
		 */
		@Override
		public ObjectID read(FormatStringReader reader) throws DOFIOException
		{
			// The class is read as a long because the text form is unsigned. Negative values are
			// rejected before the cast.
			long temp; // Technically it is first unsigned

			if ('[' != reader.nextChar()) {
				throw new MalformedStringException("Format OID must begin with [.");
			}

			if ((temp = reader.nextObject(Long.class)) < 0) {
				throw new MalformedStringException("ID Class must be positive and less than ObjectID.MAX_CLASS");
			}

			int idClass = (int) temp;

			if (':' != reader.nextChar()) {
				throw new MalformedStringException("Format OID must be delimited with a :");
			}

			byte[] field = reader.nextObject(byte[].class);
			List<Attribute> attributes = null;

			// Attributes are optional and may only sit between the data field and the closing
			// bracket.
			if ('(' == reader.peekChar()) {
				attributes = Arrays.asList(reader.nextObject(Attribute[].class));
			}

			if (']' != reader.nextChar()) {
				throw new MalformedStringException("Format OID must end with ]");
			}

			return ObjectID.create(idClass, field, attributes);
		}

		/**
		 * Writes an {@link ObjectID} to a string.
		 * 
		 * @param writer
		 * @param object
		 */
		@Override
		public void write(FormatStringWriter writer, ObjectID object)
		{
			writer.putChar('[');
			writer.putObject(Long.valueOf(object.getIDClass()));
			writer.putChar(':');

			byte[] field = object.getData();

			// The choice between string and hex only affects the text form of the data field, not
			// the identifier's value.
			if (BinaryUtil.isValidAscii(field)) {
				writer.putObject(field, stringFieldAdapter);
			}
			else {
				writer.putObject(field, hexFieldAdapter);
			}

			if (object.hasAttributes()) {
				// getAttributes returns a HashSet, so attribute order in the text is not sorted.
				writer.putObject(object.getAttributes().toArray(new Attribute[0]));
			}

			writer.putChar(']');
		}
	}

	/**
	 * Adapts to Hex String functionality
	 */
	private static class HexOIDStringAdapter implements FormatStringAdapter<ObjectID>
	{
		private final HexFieldStringAdapter hexFieldAdapter = new HexFieldStringAdapter();

		@Override
		public ObjectID read(FormatStringReader reader) throws DOFIOException
		{
			// The hex form holds the full binary encoding, so class and attributes come from the
			// bytes themselves.
			byte[] bytes = reader.nextObject(byte[].class, hexFieldAdapter);
			return ObjectID.create(bytes);
		}

		@Override
		public void write(FormatStringWriter writer, ObjectID object)
		{
			byte[] bytes = object.toBytes();
			writer.putObject(bytes, hexFieldAdapter);
		}
	}

	/**
	 * Adapter for chaining all format/hex adapters.
	 * Main entry point if {@link ObjectID} is needed in generics collections/classes.
	 */
	public static class StringAdapter implements FormatStringAdapter<ObjectID>
	{
		private final HexOIDStringAdapter hexOIDAdapter = new HexOIDStringAdapter();
		private final FormatOIDStringAdapter formatOIDAdapter = new FormatOIDStringAdapter();

		@Override
		public ObjectID read(FormatStringReader reader) throws DOFIOException
		{
			// A leading '{' selects the hex form. Anything else must be the
			// [class:data(attributes)] form. Writing always uses the bracket form.
			return (reader.peekChar() == '{')
			 ? reader.nextObject(ObjectID.class, hexOIDAdapter) : reader.nextObject(ObjectID.class, formatOIDAdapter);
		}

		@Override
		public void write(FormatStringWriter writer, ObjectID object)
		{
			writer.putObject(object, formatOIDAdapter);
		}
	}

	/**
	 * This method allows the converting of an {@link ObjectIdentifierPDU} to
	 * {@link ObjectID}.
	 * 
	 * @param pdu
	 * @return ObjectID
	 */
	public static ObjectID create(ObjectIdentifierPDU pdu)
	{
		if (pdu == null) {
			throw new IllegalArgumentException("pdu == null");
		}

		List<Attribute> attributes = new ArrayList<Attribute>();

		// The attribute chain is walked from head to tail. Each node's identifier and data become
		// one Attribute.
		for (ObjectIdentifierAttributePDU a = pdu.getAttribute(); a != null; a = a.getAttribute()) {
			attributes.add(new Attribute(a.getAttributeIdentifier(), a.getData()));
		}

		return new ObjectID(pdu.getIdClass().getValue(), pdu.getData(), attributes);
	}

	/**
	 * Creates a new {@link ObjectID} from an {@link ObjectID}. This ensures
	 * that data is immutable.
	 * 
	 * @param oid
	 *            to copy from.
	 * @return Object id
	 */
	public static ObjectID create(ObjectID oid)
	{
		if (oid == null) {
			throw new IllegalArgumentException("oid == null");
		}

		return new ObjectID(oid.getIDClass(), oid.getData(), oid.getAttributes());
	}

	/**
	 * Given a standard string format, generates an object identifier.
	 * 
	 * @param standardFormat
	 * @return an OID
	 */
	public static ObjectID create(String standardFormat)
	{
		if (standardFormat == null) {
			throw new IllegalArgumentException("standardFormat == null");
		}

		return new FormatStringReader(standardFormat).nextObject(ObjectID.class);
	}

	/**
	 * Given an array of bytes this method creates an ObjectID.
	 * 
	 * @param bytes
	 * @return an OID
	 * @throws BinaryFormatException
	 */
	public static ObjectID create(byte[] bytes) throws BinaryFormatException
	{
		if (bytes == null) {
			throw new IllegalArgumentException("bytes == null");
		}

		return create(new PacketReader(bytes));
	}

	/**
	 * Given a packet reader this method creates an ObjectID
	 * 
	 * @param reader
	 * @return an OID
	 * @throws BinaryFormatException
	 */
	public static ObjectID create(PacketReader reader) throws BinaryFormatException
	{
		if (reader == null) {
			throw new IllegalArgumentException("bytes == null");
		}

		ObjectIdentifierPDU oidPDU = reader.nextPDU(ObjectIdentifierPDU.class);
		List<Attribute> attributes = new ArrayList<Attribute>();

		for (ObjectIdentifierAttributePDU a = oidPDU.getAttribute(); a != null; a = a.getAttribute()) {
			attributes.add(new Attribute(a.getAttributeIdentifier(), a.getData()));
		}

		return create(oidPDU.getIdClass().getValue(), oidPDU.getData(), attributes);
	}

	public static ObjectID create(int idClass, byte[] data, Collection<Attribute> attributes)
	{
		return new ObjectID(idClass, data, attributes);
	}

	@Override
	public int compareTo(ObjectID o)
	{
		int result;

		// Null sorts before every identifier. Non-null identifiers are ordered by their serialized
		// bytes, the same bytes equals uses.
		if (o == null) {
			result = 1;
		}
		else {
			byte[] thisBytes = this.toBytes();
			byte[] thatBytes = o.toBytes();
			result = BinaryUtil.compare(thisBytes, thatBytes);
		}

		return result;
	}
}
