/*
 * Represents an object identifier of class 9 whose binary data is a 6-byte EUI-48 followed by any
 * unique bytes. The constructor writes both arrays into the base data in order. The Adapter reads
 * a generic identifier, checks its class, takes the first 6 data bytes as the EUI-48 and the rest
 * as the unique. Writing re-emits the generic identifier from the stored class, data and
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
 * An object identifier holding an EUI-48 and an optional unique part.
 *
 */
public class EUI48PDU extends ObjectIdentifierPDU
{
    public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(9);

    /**
     * The array passed to the constructor is kept and returned by the getter as the same
     * reference.
     */
    private final byte[] EUI48;
    private final byte[] unique;

    public EUI48PDU(byte[] EUI48, byte[] unique, ObjectIdentifierAttributePDU attribute)
    {
        super(ID_CLASS, buildData(EUI48, unique), attribute);

        this.EUI48 = EUI48;
        this.unique = unique;
    }

    public byte[] getEUI48()
    {
        return EUI48;
    }

    public byte[] getUnique()
    {
        return unique;
    }

    private static byte[] buildData(byte[] eui48, byte[] unique)
    {
        // Only a minimum of 6 bytes is checked; the whole array is written.
        if (eui48 == null || eui48.length < 6)
            throw new IllegalArgumentException("eui48 == null || eui48.length < 6");

        PacketWriter writer = new PacketWriter();
        // The EUI-48 goes first, because read takes the leading 6 bytes as the EUI-48.
        writer.putBytes(eui48);
        writer.putBytes(unique);
        return writer.getBytes();
    }

    public static EUI48PDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(EUI48PDU.class);
    }

    public static class Adapter implements PDUAdapter<EUI48PDU>
    {
        @Override
        public EUI48PDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
            // Any other class is rejected with the numeric class value in the message.
            if (!oid.getIdClass().equals(ID_CLASS))
                throw new MalformedBinaryException("class != " + ID_CLASS.getValue());

            PacketReader dataReader = new PacketReader(oid.getData());

            // First 6 bytes are the EUI48. The remaining bytes, if any, is the unique.
            // (We will treat it as binary.)
            byte[] eui48 = dataReader.nextBytes(6);
            // Everything after the first 6 bytes becomes the unique; for example, 9 data bytes
            // give a 3-byte unique.
            byte[] unique = dataReader.getRemaining();

            // The constructor runs buildData again, which re-checks the EUI-48 length.
            return new EUI48PDU(eui48, unique, oid.getAttribute());
        }

        @Override
        public void write(PacketWriter writer, EUI48PDU pdu)
        {
            // Writes the base form, which is the same layout that read consumes.
            writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
        }
    }
}
