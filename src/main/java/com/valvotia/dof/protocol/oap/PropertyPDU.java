/*
 * Describes one property: its item identifier, whether it can be written and read, and a reference
 * to its value type. The wire form is the item identifier, then one flag byte, then the type
 * reference, and read and write follow that same order. The constructor rejects a null identifier
 * or type. Equality and hashing compare toBytes output.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.TypeReferencePDU;

import java.util.Arrays;

public class PropertyPDU extends ProtocolDataUnit {

    private final ItemIdentifierPDU propertyIdentifier;
    /**
     * Encoded as bit 0x02 of the flag byte.
     */
    private final boolean isWritable;
    /**
     * Encoded as bit 0x01 of the flag byte.
     */
    private final boolean isReadable;
    private final TypeReferencePDU propertyType;

    public PropertyPDU(ItemIdentifierPDU propertyIdentifier, boolean isWritable, boolean isReadable, TypeReferencePDU propertyType) {
        if (propertyIdentifier == null) throw new IllegalArgumentException("propertyIdentifier == null");
        if (propertyType == null) throw new IllegalArgumentException("propertyType == null");

        this.propertyIdentifier = propertyIdentifier;
        this.isWritable = isWritable;
        this.isReadable = isReadable;
        this.propertyType = propertyType;
    }

    public ItemIdentifierPDU getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public boolean isWritable() {
        return isWritable;
    }

    public boolean isReadable() {
        return isReadable;
    }

    public TypeReferencePDU getPropertyType() {
        return propertyType;
    }

    @Override
    public int hashCode() {
        // The hash comes from the serialized bytes, so it agrees with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof PropertyPDU) {
            PropertyPDU other = (PropertyPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    public static PropertyPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(PropertyPDU.class);
    }

    public static class Adapter implements PDUAdapter<PropertyPDU> {
        @Override
        public PropertyPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            ItemIdentifierPDU propertyIdentifier = reader.nextPDU(ItemIdentifierPDU.class);
            // Only the two low bits are examined; any other bits set in this byte are ignored
            // rather than rejected.
            int flags = reader.nextByte();
            boolean isWritable = (flags & 0x02) != 0;
            boolean isReadable = (flags & 0x01) != 0;

            TypeReferencePDU propertyType = reader.nextPDU(TypeReferencePDU.class);

            return new PropertyPDU(propertyIdentifier, isWritable, isReadable, propertyType);
        }

        @Override
        public void write(PacketWriter writer, PropertyPDU pdu) {
            writer.putPDU(pdu.propertyIdentifier);
            // For example, writable but not readable gives 0x02, and both give 0x03; the other
            // bits stay zero.
            int flags = (pdu.isWritable ? 0x02 : 0x00) | (pdu.isReadable ? 0x01 : 0x00);
            writer.putByte(flags);
            writer.putPDU(pdu.propertyType);
        }
    }
}
