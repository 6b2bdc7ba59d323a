package com.valvotia.dof.core;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.ASAssignedPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;
import com.valvotia.dof.protocol.type.GUIDPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;
import com.valvotia.dof.protocol.type.SourceIdentifierPDU;
import com.valvotia.dof.protocol.type.VariableASAssignedPDU;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * SourceID like Object identifiers, which carry no attributes.
 */
public class SourceID extends ObjectID
{
	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Note assumes that idClass and data are already formatted correctly.
	 * Only the data length is validated here.
	 * 
	 * @param idClass
	 * @param data
	 */
	protected SourceID(int idClass, byte[] data)
	{
		super(idClass, data, null);

		// Data length must lie within MIN_BASE_LENGTH..MAX_BASE_LENGTH of SourceIdentifierPDU. The
		// superclass has already stored its own copy by this point.
		if (data.length < SourceIdentifierPDU.MIN_BASE_LENGTH) {
			throw new IllegalArgumentException("data.length < SourceIdentifier.MIN_BASE_LENGTH");
		}

		if (data.length > SourceIdentifierPDU.MAX_BASE_LENGTH) {
			throw new IllegalArgumentException("data.length > SourceIdentifier.MAX_BASE_LENGTH");
		}
	}

	/**
	 * Bridging method for validated source ID.
	 * 
	 * @return source identifier PDU.
	 */
	public SourceIdentifierPDU getSourceIdentifierPDU()
	{
		return new SourceIdentifierPDU(new CompressedUnsigned32BitPDU(idClass), data);
	}

	/**
	 * Create a source ID from an {@link ObjectIdentifierPDU}.
	 * @param pdu
	 * @return source Identifier
	 */
	public static SourceID create(ObjectIdentifierPDU pdu)
	{
		// Fail Fast
		ObjectID oid = ObjectID.create(pdu);

		if (pdu == null) {
			throw new IllegalArgumentException("pdu == null");
		}

		// Source identifiers carry no attributes, so a PDU that has an attribute chain is
		// rejected.
		if (pdu.getAttribute() != null) {
			throw new IllegalArgumentException("Source identifiers must not have attributes");
		}

		return new SourceID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Constructs a new source Id given a standard format string.
	 * 
	 * @param standardFormat
	 * @return source Identifier
	 */
	public static SourceID create(String standardFormat)
	{
		ObjectID oid = ObjectID.create(standardFormat);

		// A format string with an attribute list parses as an ObjectID but is refused as a source
		// ID.
		if (oid.hasAttributes()) {
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new SourceID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Constructs a source ID from ObjectID bytes.
	 * 
	 * @param bytes
	 * @return source identifier
	 * @throws BinaryFormatException
	 */
	public static SourceID create(byte[] bytes) throws BinaryFormatException
	{
		ObjectID oid = ObjectID.create(bytes);

		if (oid.hasAttributes()) {
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new SourceID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Constructs a source identifier given idClass and identifier.
	 * 
	 * @param idClass
	 * @param data
	 * @return source identifier
	 */
	public static SourceID create(int idClass, byte[] data)
	{
		return new SourceID(idClass, data);
	}

	/**
	 * Constructs a source identifier from an object ID.
	 * 
	 * @param oid
	 * @return source identifier
	 */
	public static SourceID create(ObjectID oid)
	{
		if (oid == null) {
			throw new IllegalArgumentException("oid == null");
		}

		if (oid.hasAttributes()) {
			throw new IllegalArgumentException("oid.hasAttributes()");
		}

		return new SourceID(oid.getIDClass(), oid.getData());
	}

	/**
	 * Generates a new GUID identifier from a random UUID.
	 * 
	 * @return source identifier
	 */
	public static SourceID generate()
	{
		UUID uuid = UUID.randomUUID();

		// The 128-bit UUID becomes 16 data bytes: 8 from the most significant half, then 8 from
		// the least significant half.
		byte[] data = new PacketWriter()
		 .putValue(uuid.getMostSignificantBits(), Long.BYTES).putValue(uuid.getLeastSignificantBits(), Long.BYTES)
		 .getBytes();

		GUIDPDU guid = new GUIDPDU(data, null);

		return create(guid);
	}

	/**
	 * Constructs an identifier using {@link ASAssignedPDU}.
	 * 
	 * @param sourceIdentifier
	 * @param authServerID
	 * @param sequence
	 * @param timestamp
	 * @return source identifier
	 */
	public static SourceID createASAssigned(int sourceIdentifier,
																					byte authServerID,
																					short sequence,
																					long timestamp)
	{
		return create(new ASAssignedPDU(sourceIdentifier, authServerID, sequence, timestamp));
	}

	/**
	 * Constructs an identifier from raw bytes.
	 * 
	 * @param sourceIdentifier
	 * @param data
	 * @return source identifier
	 * @see VariableASAssignedPDU
	 */
	public static SourceID createASAssigned(int sourceIdentifier, byte[] data)
	{
		return create(new VariableASAssignedPDU(sourceIdentifier, data));
	}

	public static SourceID generateASAssigned(int sourceIdentifier)
	{
		byte[] id = new byte[16];
		// Sixteen bytes from SecureRandom become the variable AS-assigned data under the given
		// source identifier.
		secureRandom.nextBytes(id);
		return createASAssigned(sourceIdentifier, id);
	}

	/**
	 * Adapts source ID format string functionality.
	 */
	public static class StringAdapter implements FormatStringAdapter<SourceID>
	{
		@Override
		public SourceID read(FormatStringReader reader) throws DOFIOException
		{
			// Parsing goes through ObjectID, so both the bracket and '{' hex forms are accepted.
			// Any attributes are then rejected.
			return SourceID.create(reader.nextObject(ObjectID.class));
		}

		/**
		 * Writing a plain ObjectID copy makes the text use the ObjectID bracket form.
		 */
		@Override
		public void write(FormatStringWriter writer, SourceID sid)
		{
			// Make OID instance, write to writer.
			writer.putObject(ObjectID.create(sid));
		}
	}
}
