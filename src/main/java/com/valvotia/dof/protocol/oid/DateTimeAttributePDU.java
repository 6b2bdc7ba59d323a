/*
 * Represents an object identifier attribute with identifier 4 whose data is a single long
 * date-time value written with PacketWriter.putLong. Construction encodes the long into the base
 * data. The Adapter reads a generic attribute, checks the identifier and reads the value back with
 * PacketReader.nextLong, so the encoding and the decoding calls must stay matched. Writing
 * re-emits the generic attribute from the stored fields.
 */
package com.valvotia.dof.protocol.oid;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.ObjectIdentifierAttributePDU;

/**
 * An object identifier attribute holding a date and time.
 *
 */
public class DateTimeAttributePDU extends ObjectIdentifierAttributePDU
{
    public static final byte ATTRIBUTE_IDENTIFIER = 4;


    /**
     * Stored exactly as given; this class sets no unit or range for it.
     */
    private final long dateTime;

    public DateTimeAttributePDU(long dateTime, ObjectIdentifierAttributePDU attribute)
    {
        super(ATTRIBUTE_IDENTIFIER, buildData(dateTime), attribute);

        this.dateTime = dateTime;
    }

    public long getDateTime()
    {
        return dateTime;
    }

    private static byte[] buildData(long dateTime)
    {
        // A fresh writer for each value, so the data holds only this long.
        PacketWriter writer = new PacketWriter();
        writer.putLong(dateTime);
        return writer.getBytes();
    }

    public static DateTimeAttributePDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(DateTimeAttributePDU.class);
    }

    public static class Adapter implements PDUAdapter<DateTimeAttributePDU>
    {
        @Override
        public DateTimeAttributePDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            ObjectIdentifierAttributePDU oidAttribute = reader.nextPDU(ObjectIdentifierAttributePDU.class);
            // Attributes of any other kind are rejected as malformed input.
            if (oidAttribute.getAttributeIdentifier() != ATTRIBUTE_IDENTIFIER)
                throw new MalformedBinaryException("attribute identifier != " + ATTRIBUTE_IDENTIFIER);

            PacketReader dataReader = new PacketReader(oidAttribute.getData());
            // Only the first long is read; any bytes after it are not checked.
            long dateTime = dataReader.nextLong();

            return new DateTimeAttributePDU(dateTime, oidAttribute.getAttribute());
        }

        @Override
        public void write(PacketWriter writer, DateTimeAttributePDU pdu)
        {
            // Re-emits the generic attribute, which read can decode again.
            writer.putPDU(new ObjectIdentifierAttributePDU(pdu.getAttributeIdentifier(), pdu.getData(), pdu.getAttribute()));
        }
    }
}
