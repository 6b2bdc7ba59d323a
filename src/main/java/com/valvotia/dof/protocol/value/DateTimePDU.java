package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A date/time value stored as a signed 64-bit integer.
 */
public class DateTimePDU extends Signed64BitIntegerPDU
{
	/**
	 * Constructs a new {@link DateTimePDU}.
	 * @param value		the date/time value.
	 */
	public DateTimePDU(final long value)
	{
		// The parent holds the value; this class changes only the type, the string form and the
		// adapter.
		super(value);
	}
	
	@Override
	public String toString()
	{
		return "DateTime [value=" + getValue() + "]";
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
		else if (obj != null && obj instanceof DateTimePDU)
		{
			// On this side only another DateTimePDU can be equal, and only when the encodings
			// match byte for byte.
			final var other = (DateTimePDU)obj;
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link DateTimePDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link DateTimePDU} from.
	 * @return				the {@link DateTimePDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link DateTimePDU}.
	 */
	public static DateTimePDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(DateTimePDU.class);
	}
	
	/**
	 * The PDU adapter for reading and writing {@link DateTimePDU}s.
	 */
	public static class Adapter implements PDUAdapter<DateTimePDU>
	{
		@Override
		public DateTimePDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			// Eight bytes are read as one signed long, the same wire form as a signed 64-bit
			// integer.
			return new DateTimePDU(reader.nextLong());
		}

		@Override
		public void write(final PacketWriter writer, final DateTimePDU pdu)
		{
			// getValue() is used because the parent's field is private.
			writer.putLong(pdu.getValue());
		}
	}
}
