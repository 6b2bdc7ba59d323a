package com.valvotia.dof.core.values;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.DateTimePDU;
import com.valvotia.dof.protocol.value.ValuePDU;

import java.util.Date;

/**
 * An {@code DateTimeValue} represents a {@code Date} value.
 */
public class DateTimeValue extends Value
{
    private final Date date;

    /**
     * Create a new {@code DateTimeValue} with a specified {@code date}.
     *
     * @param date the date value
     */
    public DateTimeValue(final Date date)
    {
        // The Date is kept by reference, and get() returns that same object.
        this.date = date;
    }

    /**
     * Returns the date value.
     *
     * @return the date value
     */
    public Date get()
    {
        return date;
    }

    @Override
    public String toString()
    {
        return "DateTimeValue{" +
                "value=" + date +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        // The date is encoded as milliseconds since the epoch via Date.getTime, so a null date
        // throws NullPointerException here.
        return new DateTimePDU(date.getTime());
    }

    /**
     * Create a date value from a binary representation.
     *
     * @param reader the packet reader from that the date value is read
     * @return the unmarshalled date value
     */
    static public DateTimeValue create(final PacketReader reader)
    {
        // The wire value is read back as milliseconds since the epoch by the Date(long)
        // constructor.
        return new DateTimeValue(new Date(reader.nextPDU(DateTimePDU.class).getValue()));
    }
}
