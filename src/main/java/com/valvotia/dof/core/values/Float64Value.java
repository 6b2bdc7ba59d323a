package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.Float64BitPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

/**
 * An {@code Float64Value} represents a {@code double} value.
 */
public class Float64Value extends Value
{
    private final double data;

    /**
     * Create a new {@code Float64Value} with a 64-bit floating-point
     * value.
     *
     * @param data a 64-bit floating-point number
     */
    public Float64Value(final double data)
    {
        // The value is stored as is, with no check for NaN or infinity.
        this.data = data;
    }

    /**
     * Returns the 64-bit floating-point value.
     *
     * @return the 64-bit floating-point value
     */
    public double get()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "Float64Value{" +
                "value=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        // The double is passed to the PDU unchanged, so encoding uses exactly the stored bits.
        return new Float64BitPDU(data);
    }

    /**
     * Create a new 64-bit floating-point value from a binary
     * representation.
     *
     * @param reader the packet reader from which the floating-point value is read
     * @return the unmarshalled floating-point value
     */
    static public Float64Value create(final PacketReader reader)
    {
        // The double is taken from the next 64-bit floating-point PDU in the packet.
        return new Float64Value(reader.nextPDU(Float64BitPDU.class).getValue());
    }
}
