/*
 * Models an object identifier attribute with identifier 2 whose data is the full binary encoding
 * of another ObjectIdentifierPDU, the group. On construction the group is serialized with toBytes
 * into the attribute data. On read, the Adapter takes a generic ObjectIdentifierAttributePDU,
 * checks its identifier, and parses the data back into an ObjectIdentifierPDU. A further attribute
 * can be chained through the trailing argument, which is passed to the superclass as is.
 */
package com.valvotia.dof.protocol.oid;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.ObjectIdentifierAttributePDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

/**
 *   02                   --    Group attribute identifier
 *   0   ?                --    An Object Identifier
 */
public class GroupAttributePDU extends ObjectIdentifierAttributePDU
{

	/**
	 * This identifier is compared on read, and an attribute with any other identifier is rejected
	 * with MalformedBinaryException.
	 */
	public static final byte ATTRIBUTE_IDENTIFIER = 2;

	private final ObjectIdentifierPDU group;

	public GroupAttributePDU(ObjectIdentifierPDU group, ObjectIdentifierAttributePDU attribute)
	{
		// group must not be null, because toBytes is called on it before the field is set.
		super(ATTRIBUTE_IDENTIFIER, group.toBytes(), attribute);
		this.group = group;
	}

	public ObjectIdentifierPDU getGroup()
	{
		return group;
	}

	public static GroupAttributePDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(GroupAttributePDU.class);
	}

	public static class Adapter implements PDUAdapter<GroupAttributePDU>
	{
		@Override
		public GroupAttributePDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			ObjectIdentifierAttributePDU oidAttribute = reader.nextPDU(ObjectIdentifierAttributePDU.class);
			if (oidAttribute.getAttributeIdentifier() != ATTRIBUTE_IDENTIFIER)
				throw new MalformedBinaryException("attribute identifier != " + ATTRIBUTE_IDENTIFIER);

			// The attribute data is itself a complete identifier encoding, so it is parsed from
			// its own byte array and not from the outer stream.
			ObjectIdentifierPDU group = ObjectIdentifierPDU.fromBytes(oidAttribute.getData());

			return new GroupAttributePDU(group, oidAttribute.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, GroupAttributePDU pdu)
		{
			// write reuses the group bytes already serialized in the constructor instead of
			// encoding getGroup again.
			writer.putPDU(new ObjectIdentifierAttributePDU(
					pdu.getAttributeIdentifier(),
					pdu.getData(),
					pdu.getAttribute()));
		}
	}
}
