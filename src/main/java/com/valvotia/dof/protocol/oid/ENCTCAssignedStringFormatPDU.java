/*
 * Represents an object identifier of class 129 whose data is an ASCII identifier, optionally
 * followed by a unique suffix that begins with '/' and holds only slashes and digits. The
 * constructor checks both parts and joins them into the data for the ObjectIdentifierPDU base. The
 * Adapter reads a generic identifier, checks its class, decodes the data as ASCII and splits it at
 * the first slash. Writing re-emits the generic identifier from the stored class, data and
 * attribute.
 */
package com.valvotia.dof.protocol.oid;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.core.exception.StringFormatException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierAttributePDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.io.UnsupportedEncodingException;

/**
 * An object identifier holding an EN/CTC assigned string and an optional unique part.
 *
 */
public class ENCTCAssignedStringFormatPDU extends ObjectIdentifierPDU
{
    /**
     * Every decoded identifier is compared with this class value, and a read of any other class
     * fails.
     */
    public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(129);

    private final String identifier;
    private final String unique;

    public ENCTCAssignedStringFormatPDU(String identifier, String unique, ObjectIdentifierAttributePDU attribute)
    {
        // buildData runs before the fields are assigned, so invalid arguments throw before any
        // instance exists.
        super(ID_CLASS, buildData(identifier, unique), attribute);

        this.identifier = identifier;
        this.unique = unique;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getUnique()
    {
        return unique;
    }

    private static byte[] buildData(String identifier, String unique)
    {
        try
        {
            // Only null is rejected; the identifier has no length or content limit here.
            if (identifier == null)
                throw new IllegalArgumentException("identifier == null");

            // The unique, if given, starts with '/' and holds only '/' and digits
            if (unique == null || unique.length() <= 0)
            {
                // A null and an empty unique both add nothing, so they encode the same way.
                unique = "";
            }
            else
            {
                // A non-empty unique must start with a slash, e.g. "/12"; the loop then checks
                // every character, the leading slash included.
                if (!unique.startsWith("/"))
                    throw new IllegalArgumentException("Unique must start with ':'");

                for (int i = 0; i < unique.length(); i++)
                {
                    if (!isValidUniqueChar(unique.charAt(i)))
                        throw new IllegalArgumentException("Unique may only be ':' or '0' through '9'");
                }
            }

            // Example: "AB1" and "/12" give the ASCII bytes of "AB1/12".
            return (identifier + unique).getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            // US-ASCII is a charset every Java platform must support, so the checked exception is
            // wrapped rather than declared.
            throw new RuntimeException("Unsupported encoding: " + e);
        }
    }

    private static boolean isValidUniqueChar(char c)
    {
        // Only '/' and the ASCII digits are accepted.
        return c == '/' || (c >= '0' && c <= '9');
    }

    public static ENCTCAssignedStringFormatPDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ENCTCAssignedStringFormatPDU.class);
    }

    public static class Adapter implements PDUAdapter<ENCTCAssignedStringFormatPDU>
    {
        @Override
        public ENCTCAssignedStringFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
            // Any other class is rejected as malformed input.
            if (!oid.getIdClass().equals(ID_CLASS))
                throw new MalformedBinaryException("class != " + ID_CLASS);

            String combined;
            try
            {
                combined = new String(oid.getData(), "US-ASCII");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new StringFormatException(e);
            }

            // The unique part, if any, starts at the first slash.
            String identifier;
            // Example: "AB1/12/3" gives a slashIndex of 3, an identifier of "AB1" and a unique of
            // "/12/3"; with no slash, unique stays null.
            int slashIndex = combined.indexOf('/');
            if (slashIndex >= 0)
                identifier = combined.substring(0, slashIndex);
            else
                identifier = combined;

            String unique = slashIndex >= 0 ? combined.substring(slashIndex, combined.length()) : null;

            // The constructor runs buildData again, so decoded data that breaks the unique rules
            // throws IllegalArgumentException.
            return new ENCTCAssignedStringFormatPDU(identifier, unique, oid.getAttribute());
        }

        @Override
        public void write(PacketWriter writer, ENCTCAssignedStringFormatPDU pdu)
        {
            // Writes the base form, which is the same layout that read consumes.
            writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
        }
    }
}
