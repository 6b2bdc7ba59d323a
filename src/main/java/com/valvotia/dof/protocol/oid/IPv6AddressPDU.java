/*
 * Represents an object identifier of class 5 whose data is a 16-byte IPv6 address followed by
 * optional unique bytes. buildData checks the address length and appends the unique bytes to form
 * the data given to ObjectIdentifierPDU. The Adapter checks the class of a generic identifier,
 * takes the first sixteen data bytes as the address, and treats the rest as the unique part. The
 * getters return the arrays held by the object.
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
 *   00 05                --    String    class
 *   0         16         --    An IPv6 address
 *   xx     ?             --    Optional unique bytes
 */
public class IPv6AddressPDU extends ObjectIdentifierPDU
{

  /**
   * This class number is compared on read, and any other class makes read throw
   * MalformedBinaryException.
   */
  public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(5);

  private final byte[] address;
  private final byte[] unique;

	public IPv6AddressPDU(byte[] address, byte[] unique, ObjectIdentifierAttributePDU attribute)
	{
    // buildData checks its input before the fields are set, so an address of the wrong length
    // makes construction fail outright.
    super(ID_CLASS, buildData(address, unique), attribute);
    this.address = address;
    this.unique = unique;
  }

  public byte[] getAddress()
  {
    return address;
  }

  public byte[] getUnique()
  {
    return unique;
  }

	private static byte[] buildData(byte[] address, byte[] unique)
	{
		// Exactly sixteen bytes are required; a 4-byte IPv4 array, for example, is refused here.
		if (address == null || address.length != 16)
			throw new IllegalArgumentException("address == null || address.length != 16");

		// When unique is null, the address array itself becomes the data, without a copy.
		if (unique != null)
		{
			// For example, a 16-byte address with unique {1} gives 17 data bytes, with the unique
			// byte last.
			byte[] combined = new byte[address.length + unique.length];
			System.arraycopy(address, 0, combined, 0, address.length);
			System.arraycopy(unique, 0, combined, address.length, unique.length);
			address = combined;
		}
		return address;
	}

	public static IPv6AddressPDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(IPv6AddressPDU.class);
	}

	public static class Adapter implements PDUAdapter<IPv6AddressPDU>
	{
		@Override
		public IPv6AddressPDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			if (!oid.getIdClass().equals(ID_CLASS))
				throw new MalformedBinaryException("class != " + ID_CLASS.getValue());

			PacketReader dataReader = new PacketReader(oid.getData());
			// The address has no length prefix, so every byte after the sixteenth is read as part
			// of the unique suffix.
			byte[] address = dataReader.nextBytes(16);
			// buildData appends these remaining bytes again after the address, so the rebuilt data
			// matches what was read.
			byte[] unique = dataReader.getRemaining();

			return new IPv6AddressPDU(address, unique, oid.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, IPv6AddressPDU pdu)
		{
			// The stored data is written unchanged under the generic identifier type.
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu.getData(), pdu.getAttribute()));
		}
	}
}
