package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Float32BitPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

/**
 * An {@code Float32Value} represents a {@code float} value.
 */
public class Float32Value extends Value
{
    private final float data;

    /**
     * Create a new {@code Float32Value} with a 32-bit floating-point
     * value.
     *
     * @param data a 32-bit floating-point number
     */
    public Float32Value(final float data)
    {
        // The value is stored as is, with no check for NaN or infinity.
        this.data = data;
    }

    /**
     * Returns the 32-bit floating-point value.
     *
     * @return the 32-bit floating-point value
     */
    public float get()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "Float32Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        // The float is passed to the PDU unchanged, so encoding uses exactly the stored bits.
        return new Float32BitPDU(data);
    }

    /**
     * Create a new 32-bit floating-point value from a binary
     * representation.
     *
     * @param reader the packet reader from which the floating-point value is read
     * @return the unmarshalled floating-point value
     */
    static public Float32Value create(final PacketReader reader)
    {
        // The float is taken from the next 32-bit floating-point PDU in the packet.
        return new Float32Value(reader.nextPDU(Float32BitPDU.class).getValue());
    }
}
