package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A 32-bit floating point value.
 */
public class Float32BitPDU extends ValuePDU
{
	/**
	 * The maximum value.
	 */
	public static final float MAX_VALUE = 3.4028234663852886e+38f;
	
	/**
	 * The floating-point value.
	 */
	private final float value;
	
	/**
	 * Constructs a new {@link Float32BitPDU} with the given value.
	 * @param value		the value.
	 */
	public Float32BitPDU(final float value)
	{
		this.value = value;
	}
	
	/**
	 * Gets the value.
	 * @return	the value.
	 */
	public float getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return "Float32Bit [value=" + value + "]";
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
		else if (obj != null && obj instanceof Float32BitPDU)
		{
			final var other = (Float32BitPDU)obj;
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link Float32BitPDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link Float32BitPDU} from.
	 * @return				the {@link Float32BitPDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link Float32BitPDU}.
	 */
	public static Float32BitPDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(Float32BitPDU.class);
	}

	/**
	 * The PDU adapter for reading and writing {@link Float32BitPDU}s.
	 */
	public static class Adapter implements PDUAdapter<Float32BitPDU>
	{
		@Override
		public Float32BitPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			// Four bytes are read as raw IEEE 754 bits rather than as a numeric conversion, so
			// every bit pattern maps to some float.
			return new Float32BitPDU(Float.intBitsToFloat(reader.nextInt()));
		}

		@Override
		public void write(final PacketWriter writer, final Float32BitPDU pdu)
		{
			// floatToIntBits folds every NaN to one canonical pattern, so NaN payloads are not
			// kept, while 0.0f and -0.0f still encode differently.
			writer.putInt(Float.floatToIntBits(pdu.value));
		}
	}
}
