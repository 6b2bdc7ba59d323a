package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Signed64BitIntegerPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

/**
 * An {@code Int64Value} represents a hexadecimal/binary {@code long}
 * value.
 */
public class Int64Value extends Value
{
    private final long data;

    /**
     * Create a new {@code Int64Value} with a 64-bit signed integer.
     *
     * @param data a 64-bit signed integer
     */
    public Int64Value(final long data)
    {
        this.data = data;
    }

    /**
     * Returns the 64-bit signed integer value.
     *
     * @return the 64-bit signed integer value
     */
    public long get()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "Int64Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        // The signed value is passed as is. For example, -1 stays -1.
        return new Signed64BitIntegerPDU(data);
    }

    /**
     * Create a new 64-bit signed integer value from a binary
     * representation.
     *
     * @param reader the packet reader from which the integer value is read
     * @return the unmarshalled integer value
     */
    static public Int64Value create(final PacketReader reader)
    {
        // The value is taken from the next signed 64-bit integer PDU in the packet.
        return new Int64Value(reader.nextPDU(Signed64BitIntegerPDU.class).getValue());
    }
}
