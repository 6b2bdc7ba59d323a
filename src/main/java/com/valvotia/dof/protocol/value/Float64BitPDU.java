package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A 64-bit floating point value.
 */
public class Float64BitPDU extends ValuePDU
{
	/**
	 * The floating-point value.
	 */
	private final double value;
	
	/**
	 * Constructs a new {@link Float64BitPDU} with the given value.
	 * @param value		the value.
	 */
	public Float64BitPDU(final double value)
	{
		this.value = value;
	}
	
	/**
	 * Gets the value.
	 * @return	the value.
	 */
	public double getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return "Float64Bit [value=" + value + "]";
	}

	@Override
	public int hashCode()
	{
		// The hash comes from the encoding, so it agrees with equals.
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
		else if (obj != null && obj instanceof Float64BitPDU)
		{
			final var other = (Float64BitPDU)obj;
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link Float64BitPDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link Float64BitPDU} from.
	 * @return				the {@link Float64BitPDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link Float64BitPDU}.
	 */
	public static Float64BitPDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(Float64BitPDU.class);
	}

	/**
	 * The PDU adapter for reading and writing {@link Float64BitPDU}s.
	 */
	public static class Adapter implements PDUAdapter<Float64BitPDU>
	{
		@Override
		public Float64BitPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			// Eight bytes are read as raw IEEE 754 bits, so every bit pattern maps to some double.
			return new Float64BitPDU(Double.longBitsToDouble(reader.nextLong()));
		}

		@Override
		public void write(final PacketWriter writer, final Float64BitPDU pdu)
		{
			// doubleToLongBits folds every NaN to one canonical pattern, so NaN payloads are not
			// kept, while 0.0 and -0.0 still encode differently.
			writer.putLong(Double.doubleToLongBits(pdu.value));
		}
	}
}
