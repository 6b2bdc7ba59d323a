/*
 * Wraps an unsigned 32-bit integer in a long, which holds the full range with no sign bit, and
 * converts it to and from an Unsigned32BitIntegerPDU.
 */
package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Unsigned32BitIntegerPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

public class UInt32Value extends Value {
    private final long data;

    public UInt32Value(long data) {
        this.data = data;
    }

    public long get() {
        return data;
    }

    @Override
    public String toString() {
        return "UInt32Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU() {
        return new Unsigned32BitIntegerPDU(data);
    }

    /**
     * Consumes the next PDU from the reader as an Unsigned32BitIntegerPDU and keeps its value.
     */
    public static UInt32Value create(PacketReader reader) {
        return new UInt32Value(reader.nextPDU(Unsigned32BitIntegerPDU.class).getValue());
    }
}
