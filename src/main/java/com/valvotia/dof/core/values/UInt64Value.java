/*
 * Wraps an unsigned 64-bit integer in a BigInteger, because a long stops at 2^63-1 and cannot hold
 * the upper half of the range. Converts it to and from an Unsigned64BitIntegerPDU.
 */
package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Unsigned64BitIntegerPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

import java.math.BigInteger;

public class UInt64Value extends Value {
    private final BigInteger data;

    public UInt64Value(BigInteger data) {
        this.data = data;
    }

    public BigInteger get() {
        return data;
    }

    @Override
    public String toString() {
        return "UInt64Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU() {
        return new Unsigned64BitIntegerPDU(data);
    }

    /**
     * Consumes the next PDU from the reader as an Unsigned64BitIntegerPDU and keeps its value.
     */
    public static UInt64Value create(PacketReader reader) {
        return new UInt64Value(reader.nextPDU(Unsigned64BitIntegerPDU.class).getValue());
    }
}
