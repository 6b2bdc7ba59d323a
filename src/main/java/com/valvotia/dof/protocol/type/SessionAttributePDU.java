/*
 * Models an object identifier attribute with identifier 1 and exactly 16 data bytes, optionally
 * followed by further attributes. The superclass constructor enforces ascending order and the
 * 255-byte limit. This class then checks for null and the exact length. The Adapter reads a
 * generic attribute and verifies the identifier and length. Its write method re-wraps the fields
 * as a generic attribute.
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
 * <p>Session Attribute Object Identifier Attribute class</p>
 * 
 * <p>A Session Attribute is a special form of Object Identifier Attribute.
 * This class fulfills following conditions<br>
 * <ul>
 * <li>The attribute identifier is 1.</li>
 * <li>The data length is 16.</li>
 * </ul>
 * </p>
 */
public class SessionAttributePDU extends ObjectIdentifierAttributePDU {
	public static final byte ATTRIBUTE_IDENTIFIER = 1;
	public static final int LENGTH = 16;

	public SessionAttributePDU(byte[] session,
			ObjectIdentifierAttributePDU attribute) {
		// With identifier 1, the superclass requires any following attribute to have an identifier
		// greater than 1.
		super(ATTRIBUTE_IDENTIFIER, session, attribute);
		// The superclass replaced null with an empty array only inside itself, so session is still
		// null here.
		if (session == null) {
			throw new IllegalArgumentException("session == null");
		}
		if (session.length != LENGTH) {
			throw new IllegalArgumentException("session.length != LENGTH");
		}
	}

	// FACTORY METHODS

	public static SessionAttributePDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SessionAttributePDU.class);
	}

	public static class Adapter implements PDUAdapter<SessionAttributePDU> {
		@Override
		public SessionAttributePDU read(PacketReader reader,
				PDUContext context) throws DOFIOException {
			ObjectIdentifierAttributePDU attribute = reader.nextPDU(ObjectIdentifierAttributePDU.class);
			if (attribute.getAttributeIdentifier() != ATTRIBUTE_IDENTIFIER) {
				throw new MalformedBinaryException(
						"attributeIdentifier != ATTRIBUTE_IDENTIFIER");
			}
			// Wrong wire lengths become MalformedBinaryException before the constructor can throw
			// IllegalArgumentException.
			if (attribute.getData().length != LENGTH) {
				throw new MalformedBinaryException("length != LENGTH");
			}
			// The chain parsed by the generic read is reused as this attribute's successor.
			return new SessionAttributePDU(attribute.getData(), attribute.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, SessionAttributePDU pdu) {
			// Written as a plain ObjectIdentifierAttributePDU so the generic adapter produces the
			// bytes that read expects.
			writer.putPDU(new ObjectIdentifierAttributePDU(pdu.getAttributeIdentifier(), pdu
					.getData(), pdu.getAttribute()));
		}
	}
}
