/*
 * Represents an object identifier attribute with identifier 3 whose data is the serialized bytes
 * of an ItemIdentifierPDU binding, chained to a further attribute. The constructor serializes the
 * binding into the base class data. The Adapter reads a generic attribute, checks its identifier
 * and parses the data back into an ItemIdentifierPDU. Writing emits the generic attribute rebuilt
 * from the stored identifier, data and chained attribute.
 */
package com.valvotia.dof.protocol.oid;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.oap.ItemIdentifierPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierAttributePDU;

/**
 * An object identifier attribute holding a binding provider.
 *
 */
public class BindingProviderAttributePDU extends ObjectIdentifierAttributePDU
{
    public static final byte ATTRIBUTE_IDENTIFIER = 3;

    private final ItemIdentifierPDU binding;

    public BindingProviderAttributePDU(ItemIdentifierPDU binding, ObjectIdentifierAttributePDU attribute)
    {
        // binding must be non-null, because toBytes is called on it before the field is assigned.
        super(ATTRIBUTE_IDENTIFIER, binding.toBytes(), attribute);

        this.binding = binding;
    }

    public ItemIdentifierPDU getBinding()
    {
        return binding;
    }

    public static BindingProviderAttributePDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(BindingProviderAttributePDU.class);
    }

    public static class Adapter implements PDUAdapter<BindingProviderAttributePDU>
    {
        @Override
        public BindingProviderAttributePDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            ObjectIdentifierAttributePDU oidAttribute = reader.nextPDU(ObjectIdentifierAttributePDU.class);
            // Attributes of any other kind are rejected as malformed input.
            if (oidAttribute.getAttributeIdentifier() != ATTRIBUTE_IDENTIFIER)
                throw new MalformedBinaryException("attribute identifier != " + ATTRIBUTE_IDENTIFIER);

            // The whole data payload is parsed as the binding, and any format error from fromBytes
            // propagates to the caller.
            ItemIdentifierPDU binding = ItemIdentifierPDU.fromBytes(oidAttribute.getData());

            // The chained attribute of the decoded generic attribute is carried over as it is.
            return new BindingProviderAttributePDU(binding, oidAttribute.getAttribute());
        }

        @Override
        public void write(PacketWriter writer, BindingProviderAttributePDU pdu)
        {
            // Re-emits the generic attribute, which read can decode again.
            writer.putPDU(new ObjectIdentifierAttributePDU(pdu.getAttributeIdentifier(), pdu.getData(), pdu.getAttribute()));
        }
    }
}
