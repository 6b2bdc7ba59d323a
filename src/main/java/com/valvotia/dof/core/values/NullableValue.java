package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.value.NullablePDU;
import com.valvotia.dof.protocol.value.ValuePDU;

/**
 * An {@code NullableValue} represents a value that need not be set, i.e.
 * it can be {@code null}.
 */
public class NullableValue extends Value
{
    private final Value value;

    /**
     * Create a new {@code NullableValue} with a given {@code Value}
     * object.
     *
     * @param value the value object
     */
    public NullableValue(final Value value)
    {
        // A null value is allowed and stands for an unset value.
        this.value = value;
    }

    /**
     * Returns the value object which may be {@code null}.
     *
     * @return the value object
     */
    public Value get()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "NullableValue{" +
                "value=" + value +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        // An unset value becomes a NullablePDU with no inner PDU, while a set one wraps the inner
        // value's PDU.
        return new NullablePDU(value == null ? null : value.getPDU());
    }
}
