/*
 * Models an object identifier of class 0 with empty data and an attribute that is always present.
 * The constructor enforces the attribute. The Adapter checks all three conditions on a generic
 * identifier before building the instance. Its write method uses the generic layout.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

/**
 * <p>Multicast OID PDU class</p>
 * 
 * <p>This class is a special object identifier which fulfils the following requirements:</p>
 * <ul>
 * <li>The class is 0</li>
 * <li>Data length is 0</li>
 * <li>Attribute PDU must exist</li>
 * </ul>
 */
public class MulticastOIDPDU extends ObjectIdentifierPDU {
	public MulticastOIDPDU(ObjectIdentifierAttributePDU attribute) {
		// The superclass turns the null data into an empty array; the attribute check can only
		// follow super.
		super(new CompressedUnsigned32BitPDU(0), null, attribute);
		if (attribute == null) {
			throw new IllegalArgumentException("attribute == null");
		}
	}

	// FACTORY METHODS

	public static MulticastOIDPDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(MulticastOIDPDU.class);
	}

	public static class Adapter implements PDUAdapter<MulticastOIDPDU> {
		@Override
		public MulticastOIDPDU read(PacketReader reader,
				PDUContext context) throws DOFIOException {
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			// Compares the numeric value, since there is no ID_CLASS constant here.
			if (oid.getIdClass().getValue() != 0) {
				throw new MalformedBinaryException(
						"class != 0");
			}
			if (oid.getData().length != 0) {
				throw new MalformedBinaryException(
						"length != 0");
			}
			// Class 0 with empty data and no attribute is the form of
			// ObjectIdentifierPDU.BROADCAST; the attribute is what tells a multicast apart.
			if (oid.getAttribute() == null) {
				throw new MalformedBinaryException(
						"MulticastOID must have an attribute");
			}
			return new MulticastOIDPDU(oid.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, MulticastOIDPDU pdu) {
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu
					.getData(), pdu.getAttribute()));
		}
	}
}
