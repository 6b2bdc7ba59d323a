package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Signed16BitIntegerPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

/**
 * An {@code Int16Value} represents a hexadecimal/binary {@code short}
 * value.
 */
public class Int16Value extends Value
{
    private final short data;

    /**
     * Create a new {@code Int16Value} with a 16-bit signed integer.
     *
     * @param data a 16-bit signed integer
     */
    public Int16Value(final short data)
    {
        this.data = data;
    }

    /**
     * Returns the 16-bit signed integer value.
     *
     * @return the 16-bit signed integer value
     */
    public short get()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "Int16Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        // The signed value is passed as is. For example, -1 stays -1.
        return new Signed16BitIntegerPDU(data);
    }

    /**
     * Create a new 16-bit signed integer value from a binary
     * representation.
     *
     * @param reader the packet reader from which the integer value is read
     * @return the unmarshalled integer value
     */
    static public Int16Value create(final PacketReader reader)
    {
        // The value is taken from the next signed 16-bit integer PDU in the packet.
        return new Int16Value(reader.nextPDU(Signed16BitIntegerPDU.class).getValue());
    }
}
