package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.BooleanValuePDU;
import com.valvotia.dof.protocol.value.ValuePDU;

/**
 * An {@code BooleanValue} represents a {@code boolean} value.
 */
public class BooleanValue extends Value
{
    private final boolean data;

    /**
     * Create a new {@code BooleanValue} with a boolean value.
     *
     * @param data a boolean value
     */
    public BooleanValue(final boolean data)
    {
        this.data = data;
    }

    /**
     * Returns the boolean value.
     *
     * @return the boolean value
     */
    public boolean get()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "BooleanValue{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        return new BooleanValuePDU(data);
    }

    /**
     * Create a new boolean value from a binary representation.
     *
     * @param reader the packet reader from which the boolean value is read
     * @return the unmarshalled boolean value
     */
    static public BooleanValue create(final PacketReader reader)
    {
        // The flag is taken from the next boolean PDU in the packet.
        return new BooleanValue(reader.nextPDU(BooleanValuePDU.class).isValue());
    }
}
