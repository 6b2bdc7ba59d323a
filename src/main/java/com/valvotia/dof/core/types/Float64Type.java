/*
 * Describes the 64-bit float type. It registers one shared float definition in the type-definition
 * table, reads values through Float64Value, and accepts any Float64Value as valid.
 */
package com.valvotia.dof.core.types;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.Float64Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.type.TypeDefinitionPDU;
import com.valvotia.dof.protocol.value.TypeDefinitions;

import java.util.List;

public class Float64Type extends Type {

    //***
    //*** Singleton instance
    //***
    public static final Type INSTANCE = new Float64Type();
    /**
     * Wraps its own separate Float64Type object rather than INSTANCE.
     */
    public static final Type NULLABLE_INSTANCE = new NullableType(new Float64Type());



    //***
    //*** Core
    //***
    @Override
    public short addTypeDefinition(List<TypeDefinitionPDU> typeDefList) {
        // The shared constant is added only when absent. On an empty list the first call adds it
        // and returns 0, and later calls find it and return 0 again without growing the list.
        TypeDefinitionPDU pdu = TypeDefinitions.FLOAT64_TYPE;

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
        return Float64Value.create(reader);
    }



    //***
    //*** Validators
    //***
    @Override
    public boolean isValid(Value value) {
        // Only the value's class is checked; null fails because instanceof is false for null.
        return (value instanceof Float64Value);
    }



    //***
    //*** Tostring
    //***
    @Override
    public String toString() {
        return "Float64Type{}";
    }
}
