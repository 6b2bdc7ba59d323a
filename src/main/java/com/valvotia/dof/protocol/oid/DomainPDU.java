/*
 * Represents an object identifier of class 6 whose data is an ASCII domain, optionally followed by
 * a unique suffix that begins with ':' and holds only colons and digits. The constructor checks
 * both parts and joins them into the data for the ObjectIdentifierPDU base. The Adapter reads a
 * generic identifier, checks its class, decodes the data as ASCII and splits it at the first
 * colon. Writing re-emits the generic identifier from the stored class, data and attribute.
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
 * An object identifier holding a domain and an optional unique part.
 *
 */
public class DomainPDU extends ObjectIdentifierPDU
{
    /**
     * Every decoded identifier is compared with this class value, and a read of any other class
     * fails.
     */
    public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(6);

    private final String domain;
    private final String unique;

    public DomainPDU(String domain, String unique, ObjectIdentifierAttributePDU attribute)
    {
        // buildData runs before the fields are assigned, so invalid arguments throw before any
        // instance exists.
        super(ID_CLASS, buildData(domain, unique), attribute);

        this.domain = domain;
        this.unique = unique;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getUnique()
    {
        return unique;
    }

    private static byte[] buildData(String domain, String unique)
    {
        try
        {
            // Only null is rejected; an empty domain is allowed, and the domain has no length
            // limit here.
            if (domain == null)
                throw new IllegalArgumentException("domain == null");

            // The unique, if given, starts with ':' and holds only ':' and digits
            if (unique == null || unique.length() <= 0)
            {
                // A null and an empty unique both add nothing, so they encode the same way.
                unique = "";
            }
            else
            {
                if (!unique.startsWith(":"))
                    throw new IllegalArgumentException("Unique must start with ':'");

                for (int i = 0; i < unique.length(); i++)
                {
                    if (!isValidUniqueChar(unique.charAt(i)))
                        throw new IllegalArgumentException("Unique may only be ':' or '0' through '9'");
                }
            }

            // Example: "example.com" and ":7" give the ASCII bytes of "example.com:7".
            return (domain + unique).getBytes("US-ASCII");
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
        // Only ':' and the ASCII digits are accepted.
        return c == ':' || (c >= '0' && c <= '9');
    }

    public static DomainPDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(DomainPDU.class);
    }

    public static class Adapter implements PDUAdapter<DomainPDU>
    {
        @Override
        public DomainPDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
            if (!oid.getIdClass().equals(ID_CLASS))
                throw new MalformedBinaryException("class != " + ID_CLASS.getValue());

            String combined;
            try
            {
                combined = new String(oid.getData(), "US-ASCII");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new StringFormatException(e);
            }

            // The unique part, if any, starts at the first colon.
            String domain;
            // Example: "a.b:1:2" gives a colonIndex of 3, a domain of "a.b" and a unique of
            // ":1:2"; with no colon, unique stays null.
            int colonIndex = combined.indexOf(':');
            if (colonIndex >= 0)
                domain = combined.substring(0, colonIndex);
            else
                domain = combined;

            String unique = colonIndex >= 0 ? combined.substring(colonIndex, combined.length()) : null;

            // The constructor runs buildData again, so decoded data that breaks the unique rules
            // throws IllegalArgumentException.
            return new DomainPDU(domain, unique, oid.getAttribute());
        }

        @Override
        public void write(PacketWriter writer, DomainPDU pdu)
        {
            // Writes the base form, which is the same layout that read consumes.
            writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
        }
    }
}
