/*
 * Represents an object identifier of class 10 whose binary data is an 8-byte EUI-64 followed by
 * any unique bytes. The constructor writes both arrays into the base data in order. The Adapter
 * reads a generic identifier, checks its class, takes the first 8 data bytes as the EUI-64 and the
 * rest as the unique. Writing re-emits the generic identifier from the stored class, data and
 * attribute.
 */
package com.valvotia.dof.protocol.oid;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierAttributePDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

/**
 * An object identifier holding an EUI-64 and an optional unique part.
 *
 */
public class EUI64PDU extends ObjectIdentifierPDU
{
    public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(10);

    /**
     * The array passed to the constructor is kept and returned by the getter as the same
     * reference.
     */
    private final byte[] EUI64;
    private final byte[] unique;

    public EUI64PDU(byte[] EUI64, byte[] unique, ObjectIdentifierAttributePDU attribute)
    {
        super(ID_CLASS, buildData(EUI64, unique), attribute);

        this.EUI64 = EUI64;
        this.unique = unique;
    }

    public byte[] getEUI64()
    {
        return EUI64;
    }

    public byte[] getUnique()
    {
        return unique;
    }

    private static byte[] buildData(byte[] eui64, byte[] unique)
    {
        // Only a minimum of 8 bytes is checked; the whole array is written.
        if (eui64 == null || eui64.length < 8)
            throw new IllegalArgumentException("eui64 == null || eui64.length < 8");

        PacketWriter writer = new PacketWriter();
        // The EUI-64 goes first, because read takes the leading 8 bytes as the EUI-64.
        writer.putBytes(eui64);
        writer.putBytes(unique);
        return writer.getBytes();
    }

    public static EUI64PDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(EUI64PDU.class);
    }

    public static class Adapter implements PDUAdapter<EUI64PDU>
    {
        @Override
        public EUI64PDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
            // Any other class is rejected with the numeric class value in the message.
            if (!oid.getIdClass().equals(ID_CLASS))
                throw new MalformedBinaryException("class != " + ID_CLASS.getValue());

            PacketReader dataReader = new PacketReader(oid.getData());

            // First 8 bytes are the EUI64. The remaining bytes, if any, is the unique.
            // (We will treat it as binary.)
            byte[] eui64 = dataReader.nextBytes(8);
            // Everything after the first 8 bytes becomes the unique; for example, 12 data bytes
            // give a 4-byte unique.
            byte[] unique = dataReader.getRemaining();

            // The constructor runs buildData again, which re-checks the EUI-64 length.
            return new EUI64PDU(eui64, unique, oid.getAttribute());
        }

        @Override
        public void write(PacketWriter writer, EUI64PDU pdu)
        {
            // Writes the base form, which is the same layout that read consumes.
            writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
        }
    }
}
