/*
 * Wraps an unsigned 8-bit integer in a short, which holds 0 to 255 with no sign bit, and converts
 * it to and from an Unsigned8BitIntegerPDU.
 */
package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Unsigned8BitIntegerPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

public class UInt8Value extends Value {
    private final short data;

    public UInt8Value(short data) {
        this.data = data;
    }

    public short get() {
        return data;
    }

    @Override
    public String toString() {
        return "UInt8Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU() {
        return new Unsigned8BitIntegerPDU(data);
    }

    /**
     * Consumes the next PDU from the reader as an Unsigned8BitIntegerPDU and keeps its value.
     */
    public static UInt8Value create(PacketReader reader) {
        return new UInt8Value(reader.nextPDU(Unsigned8BitIntegerPDU.class).getValue());
    }
}
