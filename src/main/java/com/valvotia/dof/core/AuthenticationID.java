package com.valvotia.dof.core;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.UUID;

/**
 * Defines the class of object ID used for authentication IDs.  Authentication IDs may not
 * have attributes.
 *
 */
public class AuthenticationID extends ObjectID {
	/**
	 * Creates a new object with the specified identifier class and data.
	 * Note that this method clones the specified identifier data array.  Note that
	 * the protected modifier is used to prevent illegal overloading.
	 *
	 * @param idClass  the identifier class identifier that defines how the
	 * data should be interpreted.
	 * @param data  the identifier data.  This value must not be null or empty.
	 */
	protected AuthenticationID(int idClass, byte[] data) {
		// The attribute argument is always null, and every factory below also rejects IDs that
		// carry attributes.
		super(idClass, data, null);
	}

	/**
	 * Creates and returns a new authentication ID that is represented by the
	 * specified protocol data unit.
	 *
	 * @param pdu  the protocol data unit.  This value must not be null.
	 *
	 * @return  the created authentication ID.  This method will never return null.
	 */
	public static AuthenticationID create(ObjectIdentifierPDU pdu) {
		if (pdu == null) {
			throw new IllegalArgumentException("pdu == null");
		}

		// The PDU is decoded as a general object ID first so that the attribute check can run
		// before narrowing.
		ObjectID oid = ObjectID.create(pdu);

		// Make sure it has no attributes
		if (oid.hasAttributes()) {
			// An ID with attributes is rejected, not stripped of them.
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		// The ID is rebuilt from its class and data alone, so the result has the AuthenticationID
		// type.
		return new AuthenticationID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Returns an authentication ID that represents the specified standard format string
	 * that can be parsed by the default format string object reader.
	 * .
	 * @param standardFormat  the standard format encoding of the authentication ID in a format
	 * string.
	 *
	 * @return  the created authentication ID that represents the specified standard
	 * format string.  This method does not return null.
	 */
	public static AuthenticationID create(String standardFormat) {
		if (standardFormat == null) {
			throw new IllegalArgumentException("standardFormat == null");
		}

		ObjectID oid = ObjectID.create(standardFormat);

		// Make sure it has no attributes
		if (oid.hasAttributes()) {
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new AuthenticationID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Returns the decoded authentication ID that is represented
	 * by the specified binary formatted data.
	 *
	 * @param bytes  the binary representation of the authentication ID.  This
	 * value must not be null or empty.
	 *
	 * @return  the decoded authentication ID.  This method does not return null.
	 *
	 * @throws BinaryFormatException  if the binary formatted authentication ID is invalid for
	 * any reason.
	 */
	public static AuthenticationID create(byte[] bytes) throws BinaryFormatException {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes == null");
		}

		ObjectID oid = ObjectID.create(bytes);

		// Make sure it has no attributes
		if (oid.hasAttributes()) {
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new AuthenticationID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Returns an authentication ID object that represents to the specified identifier class and
	 * data.  Note that this method clones the data array.
	 *
	 * @param idClass  the identifier class identifier for the ID.
	 * @param data  the data for the ID.
	 *
	 * @return  the created authentication ID.  This method does not return null.
	 */
	public static AuthenticationID create(int idClass, byte[] data) {
		// Null data is rejected here, before it reaches the constructor.
		if (data == null) {
			throw new IllegalArgumentException("data == null");
		}

		return new AuthenticationID(idClass, data);
	}

	/**
	 * Returns an authentication ID that represents the specified object ID data.
	 *
	 * @param oid  the object identifier to convert to an authentication ID.  Note that this
	 * value must not have any attributes.
	 *
	 * @return  the created authentication ID that represents the specified object ID.  This method does
	 * not return null.
	 */
	public static AuthenticationID create(ObjectID oid) {
		if (oid == null) {
			throw new IllegalArgumentException("oid == null");
		}
		if (oid.hasAttributes()) {
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new AuthenticationID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Generates a unique authentication ID using the Universally Unique
	 * Identifier using version 4.
	 *
	 * @return  the newly created and unique authentication ID.  This method
	 * does not return null.
	 */
	public static AuthenticationID generate() {
		// A random version 4 UUID supplies 128 bits for the identifier.
		UUID uuid = UUID.randomUUID();
		long upper = uuid.getMostSignificantBits();
		long lower = uuid.getLeastSignificantBits();

		// Now pack the UUID into the data array
		PacketWriter writer = new PacketWriter();
		// The most significant half is written first, followed by the least significant half,
		// giving two 64-bit values as the GUID class data.
		writer.putLong(upper);
		writer.putLong(lower);
		return AuthenticationID.create(ObjectID.CLASS_GUID, writer.getBytes());
	}

	/**
	 * Defines a string object adapter for authentication identifiers.
	 */
	public static class StringAdapter implements FormatStringAdapter<AuthenticationID> {
		/**
		 * @see FormatStringAdapter#read(com.valvotia.dof.core.string.FormatStringReader)
		 */
		@Override
		public AuthenticationID read(FormatStringReader reader)
				throws DOFIOException {
			// The string is parsed as a general object ID and then converted, so a string with
			// attributes fails in create.
			return AuthenticationID.create(reader.nextObject(ObjectID.class));
		}

		/**
		 * @see FormatStringAdapter#write(com.valvotia.dof.core.string.FormatStringWriter, Object)
		 */
		@Override
		public void write(FormatStringWriter writer, AuthenticationID authID) {
			// The ID is written as a plain object ID, which is exactly the form read expects.
			writer.putObject(ObjectID.create(authID));
		}
	}
}
