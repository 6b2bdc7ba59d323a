/*
 * Holds an ordered list of values as one structure, turns it into a StructurePDU with one element
 * PDU per value in list order, and reads one from a PacketReader with one value per subtype.
 */
package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.StructurePDU;
import com.valvotia.dof.protocol.value.ValuePDU;

import java.util.ArrayList;
import java.util.List;

public class StructureValue extends Value {
    private final List<Value> data;

    public StructureValue(List<Value> data) {
        this.data = data;
    }

    public List<Value> get() {
        return data;
    }

    public Value getValue(int index) {
        return data.get(index);
    }

    @Override
    public String toString() {
        return "StructureValue{" +
                "values=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU() {
        List<ValuePDU> valueList = new ArrayList<ValuePDU>();
        for(Value v : data) {
            valueList.add(v.getPDU());
        }

        return new StructurePDU(valueList.toArray(new ValuePDU[valueList.size()]));
    }

    /**
     * Each subtype reads its value from the shared reader in turn, so the subtypes must be in the
     * same order as the encoded fields. An empty list gives an empty structure.
     */
    public static StructureValue create(List<Type> subtypes, PacketReader reader) {
        List<Value> data = new ArrayList<Value>();
        for(Type t : subtypes) {
            data.add(t.getValue(reader));
        }

        return new StructureValue(data);
    }
}
