package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.ArrayValuePDU;
import com.valvotia.dof.protocol.value.ValuePDU;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@code ArrayValue} represents a list of values.
 */
public class ArrayValue extends Value
{
    private final List<Value> data;

    /**
     * Create a new {@code ArrayValue} with a given list of values.
     *
     * @param values a list of values
     * @throws IllegalArgumentException if {@code values} is {@code null} or contains {@code null}
     */
    public ArrayValue(final List<Value> values)
    {
        // A list holding any null element is rejected, so every element can safely have getPDU
        // called on it.
        if (values == null || values.contains(null))
        {
            throw new IllegalArgumentException("data == null || data.contains(null)");
        }

        // The list is kept by reference, and get() hands back the same list, so outside changes
        // show up in this value.
        this.data = values;
    }

    /**
     * Returns the value at the specified position in the array.
     *
     * @param index the position of the element to return
     * @return the element stored the specified position
     * @see java.util.List#get(int)
     */
    public Value get(final int index)
    {
        return data.get(index);
    }

    /**
     * Returns the array as a list.
     *
     * @return the array as a list
     */
    public List<Value> get()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "ArrayValue{" +
                "values=" + data +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        final List<ValuePDU> pduList = new ArrayList<>();
        for (final Value v : data)
        {
            // Element order is kept, so the PDU list matches the array's index order.
            pduList.add(v.getPDU());
        }
        return new ArrayValuePDU(pduList);
    }

    /**
     * Create an array value from a binary representation. The array may be
     * of nullable and non-nullable types. First, the number of items in the
     * array is read ({@link PacketReader#nextCompressedUnsigned16Bit()}). Then
     * {@code n} calls of {@link Type#getValue(PacketReader)} are performed
     * and the corresponding values added to a array object.
     *
     * @param reader the packet reader used by the get-value methods of the base type
     * @param type   the base type of the array
     * @return the unmarshalled array
     */
    static public ArrayValue create(final PacketReader reader, final Type type)
    {
        if (reader == null || type == null)
        {
            throw new IllegalArgumentException("reader == null || type == null");
        }

        // The element count comes first in the packet. A count of zero yields an empty array and
        // reads nothing more.
        final int count = reader.nextCompressedUnsigned16Bit().getValue();
        final List<Value> data = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            // Every element is read with the same base type, in sequence from the same reader.
            data.add(type.getValue(reader));
        }

        return new ArrayValue(data);
    }
}
