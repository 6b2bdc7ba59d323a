/*
 * Builds output text by appending to one buffer. putObject finds the adapter for the value's
 * runtime class and lets that adapter append through this writer, and toString returns everything
 * written so far.
 */
package com.valvotia.dof.core.string;

public class FormatStringWriter {

    private final StringBuilder sb = new StringBuilder();
    private final FormatStringAdapterMap adapterMap;

    public FormatStringWriter(FormatStringAdapterMap adapterMap)
    {
        this.adapterMap = adapterMap;
    }

    public FormatStringWriter()
    {
        this(FormatStringAdapterMap.DEFAULT_ADAPTER_MAP);
    }

    public FormatStringWriter putChar(char c)
    {
        sb.append(c);
        return this;
    }

    public FormatStringWriter putString(String s)
    {
        sb.append(s);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> FormatStringWriter putObject(T obj) {
        if (obj == null)
        {
            throw new IllegalArgumentException("obj == null");
        }
        if (!adapterMap.contains(obj.getClass()))
        {
            throw new IllegalArgumentException("No adapter found for object " + obj.getClass());
        }

        // Lookup uses the runtime class exactly, so an object whose class lacks its own entry
        // fails the contains check above even if a superclass is registered.
        FormatStringAdapter<T> adapter = adapterMap.getAdapter((Class<T>)obj.getClass());
        adapter.write(this, obj);
        return this;
    }

    public FormatStringWriter putInt(int value) {
        // Widens the int and boxes it as a Long so that the adapter registered for Long writes it;
        // a boxed Integer would find no entry.
        return putObject((long)value);
    }

    public FormatStringWriter putLong(long value) {
        return putObject(value);
    }

    /**
     * Uses the given adapter without consulting the map. FieldStringAdapter uses this to force the
     * hex form for byte[].
     */
    public <T> FormatStringWriter putObject(T obj, FormatStringAdapter<T> adapter) {
        if (obj == null)
        {
            throw new IllegalArgumentException("obj == null");
        }
        adapter.write(this, obj);
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
