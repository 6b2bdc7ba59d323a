/*
 * Wraps an unsigned 16-bit integer in an int, which holds the full range with no sign bit, and
 * converts it to and from an Unsigned16BitIntegerPDU.
 */
package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Unsigned16BitIntegerPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

public class UInt16Value extends Value {
    private final int data;

    public UInt16Value(int data) {
        this.data = data;
    }

    public int get() {
        return data;
    }

    @Override
    public String toString() {
        return "UInt16Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU() {
        return new Unsigned16BitIntegerPDU(data);
    }

    /**
     * Consumes the next PDU from the reader as an Unsigned16BitIntegerPDU and keeps its value.
     */
    public static UInt16Value create(PacketReader reader) {
        return new UInt16Value(reader.nextPDU(Unsigned16BitIntegerPDU.class).getValue());
    }
}
