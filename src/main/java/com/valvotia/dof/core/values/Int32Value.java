package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Signed32BitIntegerPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

/**
 * An {@code Int32Value} represents a hexadecimal/binary {@code int}
 * value.
 */
public class Int32Value extends Value
{
    private final int data;

    /**
     * Create a new {@code Int32Value} with a 32-bit signed integer.
     *
     * @param data a 32-bit signed integer
     */
    public Int32Value(final int data)
    {
        this.data = data;
    }

    /**
     * Returns the 32-bit signed integer value.
     *
     * @return the 32-bit signed integer value
     */
    public int get()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "Int32Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        // The signed value is passed as is. For example, -1 stays -1.
        return new Signed32BitIntegerPDU(data);
    }

    /**
     * Create a new 32-bit signed integer value from a binary
     * representation.
     *
     * @param reader the packet reader from which the integer value is read
     * @return the unmarshalled integer value
     */
    static public Int32Value create(final PacketReader reader)
    {
        // The value is taken from the next signed 32-bit integer PDU in the packet.
        return new Int32Value(reader.nextPDU(Signed32BitIntegerPDU.class).getValue());
    }
}
