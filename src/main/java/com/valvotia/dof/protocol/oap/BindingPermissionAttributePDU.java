package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.ObjectIdentifierAttributePDU;

/**
 * The data field may contain one or more Object Identifiers; each field is the exact size of the represented MOID.
 * <p>
 * This attribute is passed by a client to a server to specify credentials that allow access to a particular collection. 
 * The credentials are implied by the Alias that will be bound to the collection.
 * <p>
 * The high bit specifies if the BindingPermission is a wildcard; a wildcard carries no data.
 */
public class BindingPermissionAttributePDU extends ObjectIdentifierAttributePDU {
	
	/**
	 * Carried in the high bit of the attribute identifier byte on the wire, not as a separate
	 * field.
	 */
	private final boolean isWildcard;

	public BindingPermissionAttributePDU(byte attributeIdentifier, byte[] data) {
		super(attributeIdentifier, data, null);
		this.isWildcard = false;
	}

	/**
	 * Creates a wildcard binding permission without data.
	 */
	public BindingPermissionAttributePDU(byte attributeIdentifier) {
		// No data is passed, so a wildcard encodes with length 0.
		super(attributeIdentifier, null, null);
		this.isWildcard = true;
	}

	public boolean isWildcard() {
		return isWildcard;
	}

	/**
	 * @return A {@link BindingPermissionAttributePDU} object, NEVER {@code null}.
	 * @throws BinaryFormatException {@code bytes} does not have a valid {@link BindingPermissionAttributePDU} representation.
	 */
	public static BindingPermissionAttributePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(BindingPermissionAttributePDU.class);
	}

	public static class Adapter implements PDUAdapter<BindingPermissionAttributePDU> {

		@Override
		public BindingPermissionAttributePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			byte firstByte = reader.nextByte();
			// Masking to 7 bits strips the wildcard flag, e.g. first byte 0x85 gives identifier
			// 0x05 with wildcard set.
			byte attributeIdentifier = (byte) (firstByte & 0x7F);
			boolean isWildcard = (firstByte & 0x80) != 0;
			// Length is one unsigned byte, so the data is limited to 0-255 bytes.
			int length = reader.nextUnsignedByte();
			// A wildcard must carry length 0; any data on a wildcard is rejected before it is
			// read.
			if (isWildcard && length != 0) {
				throw new MalformedBinaryException("Wildcard BindingPermissionAttribute cannot have data.");
			}

			// For a wildcard, length is 0 here and the empty data is discarded by the constructor
			// choice below.
			byte[] data = reader.nextBytes(length);
			return isWildcard ? new BindingPermissionAttributePDU(attributeIdentifier) : new BindingPermissionAttributePDU(attributeIdentifier, data);
		}

		@Override
		public void write(PacketWriter writer, BindingPermissionAttributePDU pdu) {
			int attributeIdentifier = pdu.getAttributeIdentifier();
			if (pdu.isWildcard) {
				// Puts the wildcard flag into the identifier byte, e.g. identifier 0x05 becomes
				// 0x85.
				attributeIdentifier |= 0x80;
			}
			// The flagged identifier is written through the base attribute encoding, so read must
			// mask the high bit to recover the identifier.
			writer.putPDU(new ObjectIdentifierAttributePDU((byte) attributeIdentifier, pdu.getData(), null));
		}

	}

}
