package com.valvotia.dof.core.values;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.UUIDPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

import java.util.Arrays;

/**
 * An {@code GuidValue} represents an octet array {@code byte[]}
 * with length 16.
 */
public class GuidValue extends Value
{
    private final byte[] data;

    /**
     * Create a new {@code GuidValue} with an array of bytes with length 16.
     * This constructor makes a copy of the given array.
     *
     * @param data an array of bytes with length 16
     * @throws IllegalArgumentException if {@code data} is {@code null} or if its length is not 16
     */
    public GuidValue(final byte[] data)
    {
        if (data == null)
        {
            throw new IllegalArgumentException("value == null");
        }
        // Exactly 16 bytes are accepted. Any shorter or longer array is rejected.
        if (data.length != 16)
        {
            throw new IllegalArgumentException("value.length != 16");
        }

        // The copy keeps later changes to the caller's array from altering this value.
        this.data = Arrays.copyOf(data, data.length);
    }

    /**
     * Returns a copy of the GUID/array of bytes.
     *
     * @return a copy of the GUID/array of bytes
     */
    public byte[] get()
    {
        // A copy is returned so that callers cannot change the stored bytes.
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public String toString()
    {
        return "GuidValue{" +
                "value=" + BinaryUtil.bytesToHexString(data) +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        // The internal array itself is handed to the PDU, not a copy.
        return new UUIDPDU(data);
    }

    /**
     * Create a GUID value from a binary representation.
     *
     * @param reader the packet reader from that the GUID value is read
     * @return the unmarshalled GUID value/octet array
     */
    static public GuidValue create(final PacketReader reader)
    {
        // The bytes of the next UUID PDU go through the constructor, so a length other than 16
        // throws IllegalArgumentException.
        return new GuidValue(reader.nextPDU(UUIDPDU.class).getValue());
    }
}
