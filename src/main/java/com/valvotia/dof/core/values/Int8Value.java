package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Signed8BitIntegerPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

/**
 * An {@code Int8Value} represents a hexadecimal/binary {@code byte}
 * value.
 */
public class Int8Value extends Value
{
    private final byte data;

    /**
     * Create a new {@code Int8Value} with a 8-bit signed integer.
     *
     * @param data a 8-bit signed integer
     */
    public Int8Value(final byte data)
    {
        this.data = data;
    }

    /**
     * Returns the 8-bit signed integer value.
     *
     * @return the 8-bit signed integer value
     */
    public byte get()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "Int8Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        // The signed value is passed as is. For example, -1 stays -1.
        return new Signed8BitIntegerPDU(data);
    }

    /**
     * Create a new 8-bit signed integer value from a binary
     * representation.
     *
     * @param reader the packet reader from which the integer value is read
     * @return the unmarshalled integer value
     */
    static public Int8Value create(final PacketReader reader)
    {
        // The value is taken from the next signed 8-bit integer PDU in the packet.
        return new Int8Value(reader.nextPDU(Signed8BitIntegerPDU.class).getValue());
    }
}
