package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;

import java.util.Arrays;

/**
 * A general-encoded string value.
 */
public class GeneralEncodedStringPDU extends ValuePDU
{
	/**
	 * The general-encoded string value.
	 */
	private final byte[] value;
	
	/**
	 * Constructs a new {@link GeneralEncodedStringPDU}.
	 * @param value		the general-encoded string value.
	 */
	public GeneralEncodedStringPDU(final byte[] value)
	{
		// A null value is stored as an empty array, so value is never null and a write encodes a
		// zero length.
		this.value = (value == null) ? new byte[0] : value;
	}

	/**
	 * Gets the value.
	 * @return	the value.
	 */
	public byte[] getValue()
	{
		// This returns the stored bytes without decoding them, and it is the caller's array, not a
		// copy.
		return value;
	}
	
	@Override
	public String toString()
	{
		// This prints byte values, not characters, because the bytes are never decoded here.
		return "GeneralEncodedString [value=" + Arrays.toString(value) + "]";
	}
	
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(final Object obj)
	{
		var equals = false;
		
		if (this == obj)
		{
			equals = true;
		}
		else if (obj != null && obj instanceof GeneralEncodedStringPDU)
		{
			final var other = (GeneralEncodedStringPDU)obj;
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link GeneralEncodedStringPDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link GeneralEncodedStringPDU} from.
	 * @return				the {@link GeneralEncodedStringPDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link GeneralEncodedStringPDU}.
	 */
	public static GeneralEncodedStringPDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(GeneralEncodedStringPDU.class);
	}
	
	/**
	 * The PDU adapter for reading and writing {@link GeneralEncodedStringPDU}s.
	 */
	public static class Adapter implements PDUAdapter<GeneralEncodedStringPDU>
	{
		/**
		 * The length counts bytes, not characters, and comes before the contents.
		 */
		@Override
		public GeneralEncodedStringPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			//The length of the string (in bytes):
			//	Value Type: Compressed Unsigned 24-Bit
			final var length = reader.nextCompressedUnsigned24Bit();
			
			//The string contents:
			//	Value Type: Bytes
			final var data = reader.nextBytes(length.getValue());
			
			// The bytes are kept exactly as read, without decoding them.
			return new GeneralEncodedStringPDU(data);
		}

		/**
		 * Written in the order read expects: the length taken from the array, then the raw bytes.
		 */
		@Override
		public void write(final PacketWriter writer, final GeneralEncodedStringPDU pdu)
		{
			//The length of the string (in bytes):
			//	Value Type: Compressed Unsigned 24-Bit
			writer.putPDU(new CompressedUnsigned24BitPDU(pdu.value.length));
			
			//The string contents:
			//	Value Type: Bytes
			writer.putBytes(pdu.value);
		}
	}
}
