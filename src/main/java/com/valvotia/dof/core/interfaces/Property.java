/*
 * Property describes an interface property: an item id, writable and readable flags, and one value
 * type. The static create method builds it from a PropertyPDU, resolving the type reference as an
 * index into a type context list. Its getValue methods decode one value of that type, from a byte
 * array or from a reader the caller supplies.
 */
package com.valvotia.dof.core.interfaces;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.oap.PropertyPDU;

import java.util.List;

/**
 * Class representing a DOF property structure
 */
public class Property extends Item {
    private final boolean isWritable;
    private final boolean isReadable;
    /**
     * Unlike the parameter lists in Method, this type is not replaced when null. equals and
     * hashCode dereference it, so it must be non-null for them to work.
     */
    private final Type type;

    public Property(int itemID, boolean isWritable, boolean isReadable, Type type) {
        super(itemID);
        this.isWritable = isWritable;
        this.isReadable = isReadable;
        this.type = type;
    }

    public boolean isWritable() {
        return isWritable;
    }

    public boolean isReadable() {
        return isReadable;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Property property = (Property) o;

        if (getItemID() != property.getItemID()) return false;
        if (isReadable != property.isReadable) return false;
        if (isWritable != property.isWritable) return false;
        return type.equals(property.type);
    }

    @Override
    public int hashCode() {
        int result = getItemID();
        result = 31 * result + (isWritable ? 1 : 0);
        result = 31 * result + (isReadable ? 1 : 0);
        // Hash example: item id 1, writable, not readable, gives ((31 * 1 + 1) * 31 + 0) * 31 +
        // the type's hash, which is 30752 plus that hash.
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Property{" +
                "itemID=" + getItemID() +
                ", isWritable=" + isWritable +
                ", isReadable=" + isReadable +
                ", type=" + type +
                '}';
    }

    public Value getValue(byte[] data) {
        // Wraps the bytes in a new reader, so decoding starts at the beginning of data.
        return getValue(new PacketReader(data));
    }

    public Value getValue(PacketReader reader) {
        // Reads through the caller's reader, so the caller can go on to read later fields from the
        // same reader.
        return type.getValue(reader);
    }

    public static Property create(PropertyPDU propertyPDU, List<Type>typeContextList) {
        final int itemID = propertyPDU.getPropertyIdentifier().getItemIdentifier().getValue();
        // The type reference is an index into typeContextList; a value outside the list makes
        // List.get throw IndexOutOfBoundsException.
        final Type type = typeContextList.get(propertyPDU.getPropertyType().getValue());

        return new Property(itemID, propertyPDU.isWritable(), propertyPDU.isReadable(), type);
    }

}
