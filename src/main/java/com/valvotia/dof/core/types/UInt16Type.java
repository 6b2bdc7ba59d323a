/*
 * Stands for the 16-bit unsigned integer type: addTypeDefinition enters the shared UINT16_TYPE
 * definition in a packet's type definition list and returns its index, getValue reads one value
 * through UInt16Value.create, and isValid accepts any UInt16Value.
 */
package com.valvotia.dof.core.types;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.UInt16Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.List;

/**
 * An {@code UInt16Type} represents a properly encoded 16-bit unsigned
 * integer.
 */
public class UInt16Type extends Type
{
    public static final Type INSTANCE = new UInt16Type();
    public static final Type NULLABLE_INSTANCE = new NullableType(new UInt16Type());

    @Override
    public short addTypeDefinition(List<TypeDefinitionPDU> typeDefList)
    {
        final TypeDefinitionPDU pdu = TypeDefinitions.UINT16_TYPE;
        final short index;
        // An entry already present and equal to the definition is reused, so repeated calls on one
        // list return the same index; otherwise the appended entry's index is the new size minus
        // one, e.g. 3 after adding to a list of three.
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
        return UInt16Value.create(reader);
    }

    @Override
    public boolean isValid(final Value value)
    {
        return value instanceof UInt16Value;
    }

    @Override
    public String toString()
    {
        return "UInt16Type{}";
    }
}
