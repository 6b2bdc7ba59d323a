/*
 * Represents an object identifier of class 3 whose data is ASCII text: an email address plus an
 * optional suffix made of ':' and digits. The constructor checks the suffix and joins it to the
 * email to form the data handed to ObjectIdentifierPDU. The Adapter does the reverse: it reads a
 * generic ObjectIdentifierPDU, checks its class, and splits the decoded text at the first ':' into
 * email and suffix. write sends the stored class, data and attribute back out as a plain
 * ObjectIdentifierPDU.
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
 *   00 03                --    String    class
 *   0         ?          --    An email address, optionally followed by ':' and
 *                              one or more numeric digits.
 */
public class EmailPDU extends ObjectIdentifierPDU
{

  /**
   * This class number is written into the identifier and compared on read, so data of any other
   * class is rejected.
   */
  public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(3);

  private final String email;
  /**
   * The suffix is kept exactly as passed to the constructor, so it may be null or empty, and in
   * both cases nothing is appended to the data.
   */
  private final String unique;

	public EmailPDU(String email, String unique, ObjectIdentifierAttributePDU attribute)
	{
    // buildData runs before the fields are assigned, so bad input throws IllegalArgumentException
    // and no object is created.
    super(ID_CLASS, buildData(email, unique), attribute);
    this.email = email;
    this.unique = unique;
  }

  public String getEmail()
  {
    return email;
  }

  public String getUnique()
  {
    return unique;
  }

	private static byte[] buildData(String email, String unique)
	{
		try
		{
			if (email == null)
				throw new IllegalArgumentException("email == null");

			if (unique == null || unique.length() == 0)
			{
				unique = "";
			}
			else
			{
				if (!unique.startsWith(":"))
					throw new IllegalArgumentException("Unique must start with ':'");

				// Every character is checked, including the leading one, so ':' may appear again
				// later in the suffix, as in ":1:2".
				for (int i = 0; i < unique.length(); i++)
				{
					if (!isValidUniqueChar(unique.charAt(i)))
						throw new IllegalArgumentException("Unique may only be ':' or '0' through '9'");
				}
			}
			// US-ASCII is a charset every Java platform must support, so the catch below is not
			// expected to run.
			return (email + unique).getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException exc)
		{
			throw new RuntimeException("Unsupported encoding: " + exc);
		}
	}

	private static boolean isValidUniqueChar(char c)
	{
		return c == ':' || (c >= '0' && c <= '9');
	}

	public static EmailPDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(EmailPDU.class);
	}

	public static class Adapter implements PDUAdapter<EmailPDU>
	{
		@Override
		public EmailPDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			if (!oid.getIdClass().equals(ID_CLASS))
				throw new MalformedBinaryException("class != " + ID_CLASS.getValue());

			String combined;
			try
			{
				combined = new String(oid.getData(), "US-ASCII");
			}
			catch (UnsupportedEncodingException exc)
			{
				throw new StringFormatException(exc);
			}
			int colonIndex = combined.indexOf(':');
			String email = colonIndex >= 0 ? combined.substring(0, colonIndex) : combined;
			String uniqueSuffix = colonIndex >= 0 ? combined.substring(colonIndex, combined.length()) : null;

			// Going through the public constructor runs buildData again, so a suffix such as ":x"
			// ends in IllegalArgumentException rather than a format exception.
			return new EmailPDU(email, uniqueSuffix, oid.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, EmailPDU pdu)
		{
			// The data written is exactly what buildData produced, so a read followed by a write
			// reproduces the same bytes.
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
		}
	}
}
