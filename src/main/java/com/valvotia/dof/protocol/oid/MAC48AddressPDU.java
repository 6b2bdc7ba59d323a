/*
 * Represents an object identifier of class 2 whose data is a MAC-48 value followed by optional
 * unique bytes. buildData checks the MAC length and joins the two parts with a PacketWriter to
 * form the data given to ObjectIdentifierPDU. The Adapter checks the class of a generic
 * identifier, takes the first six data bytes as the MAC, and treats the rest as the unique part.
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
 *   00 02               --    String    class
 *   0x  6               --    MAC-48 data
 *   xx  ?               --    Optional unique bytes
 */
public class MAC48AddressPDU extends ObjectIdentifierPDU
{

	/**
	 * This class number is compared on read, and any other class makes read throw
	 * MalformedBinaryException.
	 */
	public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(2);

	private final byte[] MAC48;
  private final byte[] unique;

	public MAC48AddressPDU(byte[] MAC48, byte[] unique, ObjectIdentifierAttributePDU attribute)
	{
    // buildData runs before the fields are set, so a short MAC array makes construction fail.
    super(ID_CLASS, buildData(MAC48, unique), attribute);
    this.MAC48 = MAC48;
    this.unique = unique;
  }

  public byte[] getMAC48()
  {
    return MAC48;
  }

  public byte[] getUnique()
  {
    return unique;
  }

	private static byte[] buildData(byte[] mac48, byte[] unique)
	{
		// Arrays of six bytes or more pass this check and are written whole; on read, anything
		// past the sixth byte comes back as part of unique.
		if (mac48 == null || mac48.length < 6)
			throw new IllegalArgumentException("mac48 == null || mac48.length < 6");

		// The MAC bytes are written first, then the unique bytes, with no separator or length
		// between them.
		PacketWriter writer = new PacketWriter();
		writer.putBytes(mac48);
		writer.putBytes(unique);
		return writer.getBytes();
	}

	public static MAC48AddressPDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(MAC48AddressPDU.class);
	}

	public static class Adapter implements PDUAdapter<MAC48AddressPDU>
	{
		@Override
		public MAC48AddressPDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			if (!oid.getIdClass().equals(ID_CLASS))
				throw new MalformedBinaryException("class != " + ID_CLASS.getValue());

			PacketReader dataReader = new PacketReader(oid.getData());
			// The MAC has no length prefix, so six bytes are read and the remainder is treated as
			// the unique suffix.
			byte[] mac48 = dataReader.nextBytes(6);
			byte[] unique = dataReader.getRemaining();

			return new MAC48AddressPDU(mac48, unique, oid.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, MAC48AddressPDU pdu)
		{
			// The stored data is written unchanged under the generic identifier type.
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
		}
	}
}
