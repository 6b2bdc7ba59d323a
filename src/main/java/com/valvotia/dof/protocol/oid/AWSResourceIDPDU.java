/*
 * Represents an object identifier of class 13 whose data is an ASCII resource ID, optionally
 * followed by a unique suffix that begins with a tab and holds only tabs and digits. The
 * constructor checks both parts and joins them into the data it hands to the ObjectIdentifierPDU
 * base. The Adapter reverses this: it reads a generic ObjectIdentifierPDU, checks its class,
 * decodes the data as ASCII and splits it at the first tab. Writing re-emits the generic
 * identifier from the stored class, data and attribute.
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
 * An object identifier holding an AWS resource ID and an optional unique part.
 *
 */
public class AWSResourceIDPDU extends ObjectIdentifierPDU
{
    /**
     * Every decoded identifier is compared with this class value, and a read of any other class
     * fails.
     */
    public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(13);

    private final String resourceID;
    private final String unique;

    public AWSResourceIDPDU(String resourceID, String unique, ObjectIdentifierAttributePDU attribute)
    {
        // buildData runs before the fields are assigned, so invalid arguments throw before any
        // instance exists.
        super(ID_CLASS, buildData(resourceID, unique), attribute);

        this.resourceID = resourceID;
        this.unique = unique;
    }

    public String getResourceID()
    {
        return resourceID;
    }

    public String getUnique()
    {
        return unique;
    }

    private static byte[] buildData(String resourceID, String unique)
    {
        try
        {
            // The limit counts bytes in the platform default charset, not characters; an ASCII ID
            // of 32 characters passes and one of 33 fails.
            if (resourceID == null || resourceID.getBytes().length > 32)
            {
                throw new IllegalArgumentException("resourceID == null || resourceID.getBytes().length > 32");
            }

            // A null and an empty unique both add nothing after the resource ID, so "abc" with
            // either encodes to the same three bytes.
            if (unique == null || unique.length() <= 0)
            {
                unique = "";
            }
            else
            {
                // A non-empty unique must begin with a tab, e.g. "\t42"; the loop below then
                // checks every character, the leading tab included.
                if (!unique.startsWith("\t"))
                    throw new IllegalArgumentException("Unique must start with ':'");

                for (int i = 0; i < unique.length(); i++)
                {
                    if (!isValidUniqueChar(unique.charAt(i)))
                        throw new IllegalArgumentException("Unique may only be ':' or '0' through '9'");
                }
            }

            // Example: "abc" and "\t42" give the six ASCII bytes of "abc\t42".
            return (resourceID + unique).getBytes("US-ASCII");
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
        // Only the tab and the ASCII digits '0' to '9' are accepted.
        return c == '\t' || (c >= '0' && c <= '9');
    }

    public static AWSResourceIDPDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(AWSResourceIDPDU.class);
    }

    public static class Adapter implements PDUAdapter<AWSResourceIDPDU>
    {
        @Override
        public AWSResourceIDPDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            // The generic identifier is read first, so the class, data and attribute come from the
            // base format.
            ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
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

            // The unique part, if any, starts at the first tab.
            String resourceID;
            // Example: "abc\t42" gives a tabIndex of 3, a resourceID of "abc" and a unique of
            // "\t42"; with no tab, unique stays null.
            int tabIndex = combined.indexOf('\t');
            if (tabIndex >= 0)
                resourceID = combined.substring(0, tabIndex);
            else
                resourceID = combined;

            String unique = tabIndex >= 0 ? combined.substring(tabIndex, combined.length()) : null;

            // The constructor runs buildData again, so decoded data that fails its checks, such as
            // a resource ID over 32 bytes, surfaces as IllegalArgumentException.
            return new AWSResourceIDPDU(resourceID, unique, oid.getAttribute());
        }

        @Override
        public void write(PacketWriter writer, AWSResourceIDPDU pdu)
        {
            // Writes the base form, which is the same layout that read consumes.
            writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
        }
    }
}
