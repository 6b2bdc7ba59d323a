package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A boolean value.
 */
public class BooleanValuePDU extends ValuePDU
{
	/**
	 * The boolean value's value.
	 */
	private final boolean value;
	
	/**
	 * Constructs a new boolean value.
	 * @param value		the boolean value.
	 */
	public BooleanValuePDU(final boolean value)
	{
		this.value = value;
	}
	
	/**
	 * Gets the value.
	 * @return	the value.
	 */
	public boolean isValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return "BooleanValue [value=" + value + "]";
	}

	@Override
	public int hashCode()
	{
		// The hash comes from the encoding, which is one byte of 0 or 1, so it agrees with equals.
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
		else if (obj != null && obj instanceof BooleanValuePDU)
		{
			final var other = (BooleanValuePDU)obj;
			// The writer only ever emits 0 or 1, so two instances are equal exactly when their
			// boolean values match.
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link BooleanValuePDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link BooleanValuePDU} from.
	 * @return				the {@link BooleanValuePDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link BooleanValuePDU}.
	 */
	public static BooleanValuePDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(BooleanValuePDU.class);
	}

	/**
	 * The PDU adapter for reading and writing {@link BooleanValuePDU}s.
	 */
	public static class Adapter implements PDUAdapter<BooleanValuePDU>
	{
		@Override
		public BooleanValuePDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			// Any nonzero byte reads as true, so a read and then a write can change the byte, for
			// example 5 becomes 1.
			return new BooleanValuePDU(reader.nextByte() != 0);
		}
		
		@Override
		public void write(final PacketWriter writer, final BooleanValuePDU pdu)
		{
			//Write '1' for true, '0' for false.
			writer.putByte(pdu.value ? (byte)1 : (byte)0);
		}
	}
}
