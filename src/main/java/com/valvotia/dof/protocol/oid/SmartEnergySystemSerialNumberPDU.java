/*
 * Represents an object identifier of class 12 whose data is ASCII text: a serial number plus an
 * optional suffix made of tab characters and digits. The constructor checks the suffix and joins
 * it to the serial number to form the data given to ObjectIdentifierPDU. The Adapter reads a
 * generic ObjectIdentifierPDU, checks its class, and splits the decoded text at the first tab into
 * serial number and suffix. write sends the stored data back out under the generic identifier
 * type.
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
 *   00 0C                --    String    class
 *   0         ?          --    A serial number, optionally followed by '\t' and
 *                              one or more numeric digits.
 */
public class SmartEnergySystemSerialNumberPDU extends ObjectIdentifierPDU
{

	/**
	 * This class number is written into the identifier and compared on read, so data of any other
	 * class is rejected.
	 */
	public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(12);

	private final String serialNumber;
	/**
	 * The suffix is kept exactly as passed to the constructor, so it may be null or empty, and in
	 * both cases nothing is appended to the data.
	 */
	private final String unique;

	public SmartEnergySystemSerialNumberPDU(String serialNumber, String unique, ObjectIdentifierAttributePDU attribute)
	{
		// buildData runs before the fields are assigned, so bad input throws
		// IllegalArgumentException and no object is created.
		super(ID_CLASS, buildData(serialNumber, unique), attribute);
		this.serialNumber = serialNumber;
		this.unique = unique;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public String getUnique()
	{
		return unique;
	}

	private static byte[] buildData(String serialNumber, String unique)
	{
		try
		{
			if (serialNumber == null)
				throw new IllegalArgumentException("serialNumber == null");

			// Null and empty encode the same way; for example, serial "SN123" with a null unique
			// gives the data "SN123".
			if (unique == null || unique.length() == 0)
			{
				unique = "";
			}
			else
			{
				// The suffix must begin with a tab, because the concatenation below adds no
				// separator and read splits on the tab; for example, "SN123" with "\t42" gives
				// "SN123\t42".
				if (!unique.startsWith("\t"))
					throw new IllegalArgumentException("Unique must start with ':'");

				// Every character is checked, including the leading tab, so tabs may appear again
				// later and everything else must be a digit.
				for (int i = 0; i < unique.length(); i++)
				{
					if (!isValidUniqueChar(unique.charAt(i)))
						throw new IllegalArgumentException("Unique may only be ':' or '0' through '9'");
				}
			}
			// US-ASCII is a charset every Java platform must support, so the catch below is not
			// expected to run.
			return (serialNumber + unique).getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException exc)
		{
			throw new RuntimeException("Unsupported encoding: " + exc);
		}
	}

	private static boolean isValidUniqueChar(char c)
	{
		return c == '\t' || (c >= '0' && c <= '9');
	}

	public static SmartEnergySystemSerialNumberPDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SmartEnergySystemSerialNumberPDU.class);
	}

	public static class Adapter implements PDUAdapter<SmartEnergySystemSerialNumberPDU>
	{
		@Override
		public SmartEnergySystemSerialNumberPDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			if (!oid.getIdClass().equals(ID_CLASS))
				throw new MalformedBinaryException("class != " + ID_CLASS.getValue());

			String combined;
			try
			{
				// The data is decoded with the same charset it was encoded with, so ASCII text
				// comes back unchanged.
				combined = new String(oid.getData(), "US-ASCII");
			}
			catch (UnsupportedEncodingException exc)
			{
				throw new StringFormatException(exc);
			}
			// Only the first tab matters; any later tabs stay inside the suffix.
			int tabIndex = combined.indexOf('\t');
			String serialNumber = tabIndex >= 0 ? combined.substring(0, tabIndex) : combined;
			// The suffix keeps its leading tab so it passes buildData again; "SN123\t42" gives
			// "SN123" and "\t42", and text with no tab gives a null suffix.
			String uniqueSuffix = tabIndex >= 0 ? combined.substring(tabIndex, combined.length()) : null;

			// Going through the public constructor runs buildData again, so a suffix such as "\tx"
			// ends in IllegalArgumentException rather than a format exception.
			return new SmartEnergySystemSerialNumberPDU(serialNumber, uniqueSuffix, oid.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, SmartEnergySystemSerialNumberPDU pdu)
		{
			// The data written is exactly what buildData produced, so a read followed by a write
			// reproduces the same bytes.
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
		}
	}
}
