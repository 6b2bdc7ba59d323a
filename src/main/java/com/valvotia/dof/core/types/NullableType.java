/*
 * Describes a type that allows an absent value in place of a value of another type. On the wire
 * each value starts with a one-byte flag: getValue reads it and returns an empty NullableValue for
 * zero; for any other byte, the wrapped type reads the rest. addTypeDefinition registers the
 * wrapped type before the wrapper entry that refers to it, and create resolves that reference back
 * through the same list.
 */
package com.valvotia.dof.core.types;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.NullableValue;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.type.TypeReferencePDU;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.List;

public class NullableType extends Type {

    //***
    //*** Private vars
    //***
    private final Type subtype;



    //***
    //*** Constructor
    //***
    public NullableType(Type subtype) {
        if (subtype == null) { throw new IllegalArgumentException("subtype == null"); }

        this.subtype = subtype;
    }



    //***
    //*** Getters
    //***
    public Type getSubtype() {
        return subtype;
    }



    //***
    //*** Core
    //***
    @Override
    public short addTypeDefinition(List<TypeDefinitionPDU> typeDefList) {
        // Example: wrapping Int32Type on an empty list adds the INT32 entry at index 0, then a
        // nullable entry referring to 0 at index 1, and returns 1.
        short referenceIndex = subtype.addTypeDefinition(typeDefList);
        TypeDefinitionPDU pdu = new TypeDefinitions.NullableTypePDU(new TypeReferencePDU(referenceIndex));

        // An identical wrapper entry already in the list is reused rather than added again.
        if (typeDefList.contains(pdu)) {
            return (short) typeDefList.indexOf(pdu);
        }
        else {
            typeDefList.add(pdu);
            return (short) (typeDefList.size() - 1);
        }
    }

    @Override
    public Value getValue(PacketReader reader) {
        try {
            byte nilCheckByte = reader.nextByte();
            // Zero means absent, and nothing more is read; any other byte value means a value of
            // the subtype follows.
            if (nilCheckByte == 0) { return new NullableValue(null); }

        } catch (Exception e) {
            // Only a failure while reading the flag byte is wrapped here; errors from the
            // subtype's read below propagate as thrown.
            throw new IllegalArgumentException("Exception during unmarshalling.", e);
        }

        return new NullableValue(subtype.getValue(reader)); // Return the actual wrapped value.
    }



    //***
    //*** Validators
    //***
    @Override
    public boolean isValid(Value value) {
        if (value instanceof NullableValue) {                   // Must be of type NullableValue.
            NullableValue nullableValue = (NullableValue) value;

            // An empty wrapper is valid whatever the subtype.
            if (nullableValue.get() == null || subtype.isValid(nullableValue.get())) { // Null, or the subtype of the value must comply with the defined subtype.
                return true;                                    // All requirements met: valid nullable value.
            }
        }
        return false;                                           // Fall-through: invalid nullable value.
    }



    //***
    //*** Factory
    //***
    public static Type create(TypeDefinitionPDU pdu, List<TypeDefinitionPDU> contextList) {
        TypeDefinitions.NullableTypePDU nullableTypePDU = TypeDefinitions.NullableTypePDU.fromBytes(pdu.toBytes());
        // The reference is an index into contextList; the wrapped type is built recursively from
        // that entry.
        Type subType = Type.create(contextList.get(nullableTypePDU.getSubType().getValue()), contextList);

        return new NullableType(subType);
    }



    //***
    //*** Tostring
    //***
    @Override
    public String toString() {
        return "NullableType{" +
                "subtype=" + subtype +
                '}';
    }
}
