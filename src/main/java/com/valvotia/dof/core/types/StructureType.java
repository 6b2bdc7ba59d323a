package com.valvotia.dof.core.types;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.StructureValue;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.type.TypeReferencePDU;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code StructureType} represents a list of subtypes.
 */
public class StructureType extends Type
{
    private final List<Type> subtypes;

    /**
     * Create a new {@code StructureType} with a list of subtypes.
     *
     * @param subtypes a list of types
     * @throws IllegalArgumentException if {@code subtypes} is {@code null} or contains {@code null}
     */
    public StructureType(final List<Type> subtypes)
    {
        if (subtypes == null || subtypes.contains(null))
        {
            throw new IllegalArgumentException("subtypes == null || subtypes.contains(null)");
        }

        // The list is stored as given, so later changes to the caller's list change this type
        // without passing the null check again.
        this.subtypes = subtypes;
    }

    /**
     * The list of types this structure type is composed of.
     *
     * @return the list of subtypes
     */
    public List<Type> getSubtypes()
    {
        return subtypes;
    }

    @Override
    public short addTypeDefinition(List<TypeDefinitionPDU> typeDefList)
    {
        // Subtypes are registered first, so their definitions sit before this structure's entry
        // and its references point to earlier indices.
        final List<TypeReferencePDU> referenceIndexList = new ArrayList<>();
        for (final Type t : subtypes)
        {
            referenceIndexList.add(new TypeReferencePDU(t.addTypeDefinition(typeDefList)));
        }

        // Equality of this PDU depends on the subtype indices, so structurally identical
        // structures share one entry.
        final TypeDefinitionPDU pdu = new TypeDefinitions.StructureTypePDU(referenceIndexList);
        final short index;
        if (typeDefList.contains(pdu))
        {
            index = (short) typeDefList.indexOf(pdu);
        }
        else
        {
            typeDefList.add(pdu);
            index = (short) (typeDefList.size() - 1);
        }
        return index;
    }

    @Override
    public Value getValue(final PacketReader reader)
    {
        // Fields are read in subtype order, one value per subtype.
        return StructureValue.create(subtypes, reader);
    }

    @Override
    public boolean isValid(final Value value)
    {
        boolean result;
        if (!(value instanceof StructureValue))
        {
            result = false;
        }
        else
        {
            final StructureValue structureValue = (StructureValue) value;
            // Check for the same structure/subtypes.
            if (subtypes.size() == structureValue.get().size())
            {
                result = true;
                for (int i = 0; i < subtypes.size(); i++)
                {
                    // Each field is checked by its own subtype, recursing into nested types, and
                    // the first failure ends the loop.
                    if (!subtypes.get(i).isValid(structureValue.get().get(i)))
                    {
                        result = false;
                        break;
                    }
                }
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Create a structure type from a binary representation.
     *
     * @param pdu         the structure type PDU that represents a structure type
     * @param contextList the list of type definitions in the DOF packet
     * @return the unmarshalled structure type
     */
    public static Type create(final TypeDefinitionPDU pdu, final List<TypeDefinitionPDU> contextList)
    {
        final TypeDefinitions.StructureTypePDU structureTypePDU =
                TypeDefinitions.StructureTypePDU.fromBytes(pdu.toBytes());

        final List<Type> typeList = new ArrayList<>();
        for (final TypeReferencePDU typeReferencePDU : structureTypePDU.getFieldTypes())
        {
            // Each field reference is an index into contextList, so an out-of-range index throws
            // from List.get. Field types are resolved recursively against the same list.
            typeList.add(Type.create(contextList.get(typeReferencePDU.getValue()), contextList));
        }

        return new StructureType(typeList);
    }

    @Override
    public String toString()
    {
        return "StructureType{" +
                "subtypes=" + subtypes +
                '}';
    }
}
