/*
 * Models an object identifier whose class is fixed at 127 and whose data is a compressed
 * identifier followed by unique bytes. The constructor builds the combined data with buildData
 * before the superclass stores it. It also keeps the identifier and a copy of the unique bytes, so
 * the getters need no reparsing. The Adapter reads a generic ObjectIdentifierPDU, checks its
 * class, and splits the data back into identifier and unique bytes. Its write method wraps the
 * fields back into a plain ObjectIdentifierPDU, so the wire form is the generic one.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * <p>
 * ENC/TC-Assigned Specific OID PDU class
 * </p>
 * <p>
 * This class is a special object identifier which fulfils the following
 * requirements:
 * </p>
 * <ul>
 * <li>The class is 127</li>
 * <li>The data starts with the identifier in compressed format, followed by
 * the unique bytes, which must not have leading zeros.</li>
 * </ul>
 */
public class ENCTCAssignedOIDPDU extends ObjectIdentifierPDU {
	/**
	 * Shared by the constructor, which passes it to the superclass, and by Adapter.read, which
	 * rejects any other class.
	 */
	public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(
			127);

	private final CompressedUnsigned32BitPDU identifier;
	private final byte[] unique;

	public ENCTCAssignedOIDPDU(CompressedUnsigned32BitPDU identifier,
			byte[] unique, ObjectIdentifierAttributePDU attribute) {
		// buildData runs before the null check below because super must come first; it treats a
		// null unique as empty. The superclass rejects combined data longer than 63 bytes.
		super(ID_CLASS, buildData(identifier, unique), attribute);
		if (unique == null) {
			unique = new byte[] {};
		}
		this.identifier = identifier;
		this.unique = Arrays.copyOf(unique, unique.length);
		// Only arrays longer than one byte are checked, so {0x00} is accepted while {0x00, 0x01}
		// throws.
		if (unique.length > 1 && unique[0] == 0x0) {
			throw new IllegalArgumentException("Unique must not have leading zeros");
		}
	}

	private static byte[] buildData(
			CompressedUnsigned32BitPDU identifier, byte[] unique) {
		if (identifier == null) {
			throw new IllegalArgumentException("identifier == null");
		}
		int length = unique == null ? 0 : unique.length;
		// Reserves 4 bytes beyond the unique bytes for the encoded identifier.
		PacketWriter writer = new PacketWriter(length + 4);
		writer.putPDU(identifier);
		if (unique != null) {
			writer.putBytes(unique);
		}
		return writer.getBytes();
	}

	public CompressedUnsigned32BitPDU getIdentifier() {
		return identifier;
	}

	/**
	 * Returns a copy so callers cannot alter the stored bytes.
	 */
	public byte[] getUnique() {
		return Arrays.copyOf(unique, unique.length);
	}

	// FACTORY METHODS

	public static ENCTCAssignedOIDPDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ENCTCAssignedOIDPDU.class);
	}

	public static class Adapter implements PDUAdapter<ENCTCAssignedOIDPDU> {
		@Override
		public ENCTCAssignedOIDPDU read(PacketReader reader,
				PDUContext context) throws DOFIOException {
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			if (!oid.getIdClass().equals(ID_CLASS)) {
				throw new MalformedBinaryException(
						"class != 127");
			}
			byte[] data = oid.getData();
			PacketReader dataReader = new PacketReader(data);
			CompressedUnsigned32BitPDU identifier = dataReader
					.nextCompressedUnsigned32Bit();
			// The unique part is whatever follows the identifier's encoding; for example, 5 data
			// bytes with a 2-byte identifier leave 3 unique bytes.
			int uniqueLength = data.length - identifier.toBytes().length;
			byte[] unique = dataReader.nextBytes(uniqueLength);
			// The constructor validates again, so a leading zero in received unique bytes surfaces
			// as IllegalArgumentException.
			return new ENCTCAssignedOIDPDU(identifier, unique, oid.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, ENCTCAssignedOIDPDU pdu) {
			// Writing through a plain ObjectIdentifierPDU makes the generic adapter produce the
			// bytes, the inverse of read.
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu
					.getData(), pdu.getAttribute()));
		}
	}
}
