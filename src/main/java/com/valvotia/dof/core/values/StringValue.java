package com.valvotia.dof.core.values;

import com.valvotia.dof.core.StringEncoding;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.GeneralEncodedStringPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A {@code StringValue} represents a string value.
 */
public class StringValue extends Value
{
    private final String encoding;
    private final String data;

    /**
     * Create a new {@code StringValue} with a string. The encoding
     * is {@link StandardCharsets#UTF_8}.
     *
     * @param data the string value
     */
    public StringValue(final String data)
    {
        // StandardCharsets.UTF_8.name() is "UTF-8", the name that StringType.isValid compares
        // against.
        this(StandardCharsets.UTF_8.name(), data);
    }

    /**
     * Create a new {@code StringValue} with a string value and its
     * encoding. The encoding must be compliant with the encoding names
     * defined at
     * <a href="https://www.iana.org/assignments/character-sets/character-sets.xhtml">IANA</a>.
     *
     * @param encoding the encoding of the string value
     * @param data     the string value
     */
    public StringValue(final String encoding, final String data)
    {
        // The encoding name itself is not checked against known charsets here. An unknown name
        // fails only later, in getPDU.
        if (encoding == null)
        {
            throw new IllegalArgumentException("encoding == null");
        }
        if (data == null)
        {
            throw new IllegalArgumentException("data == null");
        }

        this.encoding = encoding;
        this.data = data;
    }

    /**
     * Create a new {@code StringValue} with a string value and its encoding
     * given by the corresponding MIB enum value. The encoding is defined
     * at <a href="https://www.iana.org/assignments/character-sets/character-sets.xhtml">IANA</a>.
     *
     * @param encoding the MIB enum value of that string encoding
     * @param data     the string value
     */
    public StringValue(final short encoding, final String data)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("data == null");
        }

        // The MIB value is mapped to its name here, which throws IllegalArgumentException for an
        // unknown value.
        this.encoding = StringEncoding.getEncodingName(encoding);
        this.data = data;
    }

    /**
     * Return the string value.
     *
     * @return the string value
     */
    public String get()
    {
        return data;
    }

    /**
     * The encoding of the string value.
     *
     * @return the encoding of the string value
     */
    public String getEncoding()
    {
        return encoding;
    }

    @Override
    public String toString()
    {
        return "StringValue{" +
                "encoding='" + encoding + '\'' +
                ", value='" + data + '\'' +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        try
        {
            // The string is encoded with the stored charset name, so the PDU carries the encoded
            // bytes, not the chars.
            return new GeneralEncodedStringPDU(data.getBytes(encoding));
        }
        catch (final UnsupportedEncodingException e)
        {
            // The checked exception is rethrown unchecked, because getPDU declares no checked
            // exceptions.
            throw new IllegalArgumentException("Unknown encoding.", e);
        }
    }


    /**
     * Create a string value from a binary representation.
     *
     * @param reader   the packet reader from which the string value is read
     * @param encoding the encoding given as a numeric MIB enum value
     * @return the unmarshalled string value
     */
    static public StringValue create(final PacketReader reader, final int encoding)
    {
        // The name is resolved before reading, so an unknown MIB value throws before any PDU is
        // consumed from the reader.
        final String enc = StringEncoding.getEncodingName(encoding);
        try
        {
            // The received bytes are decoded with the charset named by the MIB value, and that
            // same name is stored as the value's encoding.
            return new StringValue(enc, new String(
                    reader.nextPDU(GeneralEncodedStringPDU.class).getValue(), enc));
        }
        catch (final UnsupportedEncodingException e)
        {
            // A charset that cannot be decoded is reported as a format error in the binary input.
            throw new BinaryFormatException(e);
        }
    }
}
