package com.valvotia.dof.core.values;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.value.BlobPDU;
import com.valvotia.dof.protocol.value.ValuePDU;

/**
 * An {@code BlobValue} represents an opaque array of octets.
 */
public class BlobValue extends Value
{
    private final byte[] data;

    /**
     * Create a new {@code BlobValue} with an array of bytes.
     *
     * @param data an array of bytes
     */
    public BlobValue(final byte[] data)
    {
        // The array is stored by reference without a null check. A null reaches toString and
        // getPDU unchanged.
        this.data = data;
    }

    /**
     * Returns the blob/array of bytes.
     *
     * @return the blob/array as bytes
     */
    public byte[] get()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "BlobValue{" +
                "value=" + BinaryUtil.bytesToHexString(data) +
                '}';
    }

    @Override
    public ValuePDU getPDU()
    {
        return new BlobPDU(data);
    }

    /**
     * Create a blob value from a binary representation.
     *
     * @param reader the packet reader from that the BLOB value is read
     * @return the unmarshalled BLOB value/octet array
     */
    static public BlobValue create(final PacketReader reader)
    {
        // The octets come straight from the next BLOB PDU in the packet.
        return new BlobValue(reader.nextPDU(BlobPDU.class).getValue());
    }
}
