/*
 * Models an object identifier attribute with identifier 0 whose data is the full binary encoding
 * of another ObjectIdentifierPDU, the provider. On construction the provider is serialized with
 * toBytes into the attribute data. On read, the Adapter takes a generic
 * ObjectIdentifierAttributePDU, checks its identifier, and parses the data back into an
 * ObjectIdentifierPDU. A further attribute can be chained through the trailing argument, which is
 * passed to the superclass as is.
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
 *   00                   --    Provider attribute identifier
 *   0          ?         --    An Object Identifier
 */
public class ProviderAttributePDU extends ObjectIdentifierAttributePDU
{

	/**
	 * This identifier is compared on read, and an attribute with any other identifier is rejected
	 * with MalformedBinaryException.
	 */
	public static final byte ATTRIBUTE_IDENTIFIER = 0;

	private final ObjectIdentifierPDU provider;

	public ProviderAttributePDU(ObjectIdentifierPDU provider, ObjectIdentifierAttributePDU attribute)
	{
		// provider must not be null, because toBytes is called on it before the field is set.
		super(ATTRIBUTE_IDENTIFIER, provider.toBytes(), attribute);
		this.provider = provider;
	}

	public ObjectIdentifierPDU getProvider()
	{
		return provider;
	}

	public static ProviderAttributePDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ProviderAttributePDU.class);
	}

	public static class Adapter implements PDUAdapter<ProviderAttributePDU>
	{
		@Override
		public ProviderAttributePDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			ObjectIdentifierAttributePDU oidAttribute = reader.nextPDU(ObjectIdentifierAttributePDU.class);
			if (oidAttribute.getAttributeIdentifier() != ATTRIBUTE_IDENTIFIER)
				throw new MalformedBinaryException("attribute identifier != " + ATTRIBUTE_IDENTIFIER);

			// The attribute data is itself a complete identifier encoding, so it is parsed from
			// its own byte array and not from the outer stream.
			ObjectIdentifierPDU provider = ObjectIdentifierPDU.fromBytes(oidAttribute.getData());

			return new ProviderAttributePDU(provider, oidAttribute.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, ProviderAttributePDU pdu)
		{
			// write reuses the provider bytes already serialized in the constructor instead of
			// encoding getProvider again.
			writer.putPDU(new ObjectIdentifierAttributePDU(
					pdu.getAttributeIdentifier(),
					pdu.getData(),
					pdu.getAttribute()));
		}
	}
}
