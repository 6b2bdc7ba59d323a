package com.valvotia.dof.core;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

/**
 * Defines the class of object ID used for a domain ID.  Domain IDs are top-level namespaces
 * in the DOF model.  Domain IDs may not have attributes.
 *
 */
public class DomainID extends ObjectID {
	/** The default instance of the broadcast domain, which represents all domains */
	public static final DomainID BROADCAST = new DomainID(0, null);

	/**
	 * Creates a new object with the specified identifier class and data.
	 * Note that this method clones the specified identifier data array.  Note that
	 * the protected modifier is used to prevent illegal overloading.
	 *
	 * @param idClass  the identifier class identifier that defines how the
	 * data should be interpreted.
	 * @param data  the identifier data.
	 */
	protected DomainID(int idClass, byte[] data) {
		// The attribute argument is always null, and there is no null check on data here, since
		// BROADCAST passes null data with class 0.
		super(idClass, data, null);
	}

	/**
	 * Creates and returns a new Domain ID that is represented by the
	 * specified protocol data unit.
	 *
	 * @param pdu  the protocol data unit.
	 *
	 * @return  the created Domain ID.
	 *
	 * @throws NullPointerException  if the protocol data unit is null.
	 */
	public static DomainID create(ObjectIdentifierPDU pdu) {
		// The PDU is decoded as a general object ID first so that the attribute check can run
		// before narrowing.
		ObjectID oid = ObjectID.create(pdu);

		// Make sure it has no attributes
		if (oid.hasAttributes()) {
			// An ID with attributes is rejected, not stripped of them.
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new DomainID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Returns a domain ID that represents the specified standard format string
	 * that can be parsed by the default format string object reader.
	 * .
	 * @param standardFormat  the standard format encoding of the domain ID in a format
	 * string.
	 *
	 * @return  the created domain ID that represents the specified
	 * standard format string.  This method does not return null.
	 *
	 * @throws IllegalArgumentException  if the object identifier has attributes.
	 */
	public static DomainID create(String standardFormat) {
		// There is no null check here, unlike AuthenticationID, so handling of a null string is
		// left to ObjectID.create.
		ObjectID oid = ObjectID.create(standardFormat);

		// Make sure it has no attributes
		if (oid.hasAttributes()) {
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new DomainID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Returns the decoded domain ID that is represented
	 * by the specified binary formatted data.
	 *
	 * @param bytes  the binary representation of the domain ID.
	 *
	 * @return  the decoded domain ID.
	 *
	 * @throws IllegalArgumentException  if the object identifier has attributes.
	 * @throws BinaryFormatException  if the serialized domain ID is invalid for
	 * any reason.
	 */
	public static DomainID create(byte[] bytes) throws BinaryFormatException {
		ObjectID oid = ObjectID.create(bytes);

		// Make sure it has no attributes
		if (oid.hasAttributes()) {
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new DomainID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Returns a domain ID object that represents to the specified identifier class and
	 * data.  Note that this method clones the specified identifier data array.
	 *
	 * @param idClass  the identifier class identifier for the ID.
	 * @param data  the data for the ID.
	 *
	 * @return  the created domain ID.  This method does not return null.
	 */
	public static DomainID create(int idClass, byte[] data) {
		// There is no null check on data, which matches the null data used by BROADCAST.
		return new DomainID(idClass, data);
	}

	/**
	 * Creates and returns a Domain ID that represents the specified object ID data.
	 *
	 * @param oid  the object identifier to convert to a Domain ID.  Note that this
	 * value must not have any attributes.
	 *
	 * @return  the created Domain ID that represents the specified object ID.  This method does
	 * not return null.
	 *
	 * @throws IllegalArgumentException  if the object identifier is null or has attributes.
	 */
	public static DomainID create(ObjectID oid) {
		if (oid == null) {
			throw new IllegalArgumentException("oid == null");
		}
		if (oid.hasAttributes()) {
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new DomainID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Defines a string object adapter for domain identifiers.
	 */
	public static class StringAdapter implements FormatStringAdapter<DomainID> {
		/**
		 * @see FormatStringAdapter#read(com.valvotia.dof.core.string.FormatStringReader)
		 */
		@Override
		public DomainID read(FormatStringReader reader) throws DOFIOException {
			// Converting through create(ObjectID) rejects a parsed ID that has attributes.
			return DomainID.create(reader.nextObject(ObjectID.class));
		}

		/**
		 * @see FormatStringAdapter#write(com.valvotia.dof.core.string.FormatStringWriter, Object)
		 */
		@Override
		public void write(FormatStringWriter writer, DomainID domainID) {
			// The ID is written as a plain object ID, which is the form read expects.
			writer.putObject(ObjectID.create(domainID));
		}
	}
}
