/*
 * Stands for the 8-bit unsigned integer type: addTypeDefinition enters the shared UINT8_TYPE
 * definition in a packet's type definition list and returns its index, getValue reads one value
 * through UInt8Value.create, and isValid accepts any UInt8Value.
 */
package com.valvotia.dof.core.types;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.UInt8Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.List;

/**
 * An {@code UInt8Type} represents a properly encoded 8-bit unsigned
 * integer.
 */
public class UInt8Type extends Type
{
    public static final Type INSTANCE = new UInt8Type();
    public static final Type NULLABLE_INSTANCE = new NullableType(new UInt8Type());

    @Override
    public short addTypeDefinition(List<TypeDefinitionPDU> typeDefList)
    {
        final TypeDefinitionPDU pdu = TypeDefinitions.UINT8_TYPE;
        final short index;
        // Reusing an equal entry keeps each definition listed once per list, so two fields of this
        // type share one index; otherwise the entry is appended and its index is size minus one,
        // e.g. 2 after adding to two entries.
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
        return UInt8Value.create(reader);
    }

    @Override
    public boolean isValid(final Value value)
    {
        return value instanceof UInt8Value;
    }

    @Override
    public String toString()
    {
        return "UInt8Type{}";
    }
}
