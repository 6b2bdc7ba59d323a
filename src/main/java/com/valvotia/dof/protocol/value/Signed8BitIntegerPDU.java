package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A signed 8-bit integer value.
 */
public class Signed8BitIntegerPDU extends ValuePDU
{
	/**
	 * Maximum value.
	 */
	public static final byte MAX_VALUE = 127;
	
	/**
	 * Minimum value.
	 */
	public static final byte MIN_VALUE = -128;
	
	/**
	 * The signed 8-bit integer value.
	 */
	private final byte value;
	
	/**
	 * Constructs a new {@link Signed8BitIntegerPDU} with the given value.
	 * @param value		the value.
	 */
	public Signed8BitIntegerPDU(final byte value)
	{
		this.value = value;
	}
	
	/**
	 * Gets the value.
	 * @return	the value.
	 */
	public byte getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return "Signed8BitInteger [value=" + value + "]";
	}

	@Override
	public int hashCode()
	{
		// The hash comes from the one-byte encoding, so it agrees with equals.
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
		else if (obj != null && obj instanceof Signed8BitIntegerPDU)
		{
			final var other = (Signed8BitIntegerPDU)obj;
			// Only another Signed8BitIntegerPDU can be equal here, so a wider integer PDU holding
			// the same number is not equal.
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link Signed8BitIntegerPDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link Signed8BitIntegerPDU} from.
	 * @return				the {@link Signed8BitIntegerPDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link Signed8BitIntegerPDU}.
	 */
	public static Signed8BitIntegerPDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(Signed8BitIntegerPDU.class);
	}
	
	/**
	 * The PDU adapter for reading and writing {@link Signed8BitIntegerPDU}s.
	 */
	public static class Adapter implements PDUAdapter<Signed8BitIntegerPDU>
	{
		@Override
		public Signed8BitIntegerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			// A single byte is read already signed, so -128 to 127 needs no conversion.
			return new Signed8BitIntegerPDU(reader.nextByte());
		}

		@Override
		public void write(final PacketWriter writer, final Signed8BitIntegerPDU pdu)
		{
			// Always exactly one byte; being a byte, the value cannot fall outside this range, so
			// no check is needed.
			writer.putByte(pdu.value);
		}
	}
}
