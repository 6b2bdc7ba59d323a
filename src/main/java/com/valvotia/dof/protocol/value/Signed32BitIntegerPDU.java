package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A signed 32-bit integer value.
 */
public class Signed32BitIntegerPDU extends ValuePDU
{
	/**
	 * Maximum value.
	 */
	public static final int MAX_VALUE = 2147483647;
	
	/**
	 * Minimum value.
	 */
	public static final int MIN_VALUE = -2147483648;
	
	/**
	 * The signed 32-bit integer value.
	 */
	private final int value;
	
	/**
	 * Constructs a new {@link Signed32BitIntegerPDU} with the given value.
	 * @param value		the value.
	 */
	public Signed32BitIntegerPDU(final int value)
	{
		this.value = value;
	}
	
	/**
	 * Gets the value.
	 * @return	the value.
	 */
	public int getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return "Signed32BitInteger [value=" + value + "]";
	}

	@Override
	public int hashCode()
	{
		// The hash comes from the four-byte encoding, so it agrees with equals.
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
		else if (obj != null && obj instanceof Signed32BitIntegerPDU)
		{
			final var other = (Signed32BitIntegerPDU)obj;
			// Only another Signed32BitIntegerPDU can be equal here, so a narrower or wider integer
			// PDU holding the same number is not equal.
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link Signed32BitIntegerPDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link Signed32BitIntegerPDU} from.
	 * @return				the {@link Signed32BitIntegerPDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link Signed32BitIntegerPDU}.
	 */
	public static Signed32BitIntegerPDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(Signed32BitIntegerPDU.class);
	}
	
	/**
	 * The PDU adapter for reading and writing {@link Signed32BitIntegerPDU}s.
	 */
	public static class Adapter implements PDUAdapter<Signed32BitIntegerPDU>
	{
		@Override
		public Signed32BitIntegerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			// Four bytes are read as a signed int, which covers the whole MIN_VALUE to MAX_VALUE
			// range.
			return new Signed32BitIntegerPDU(reader.nextInt());
		}

		@Override
		public void write(final PacketWriter writer, final Signed32BitIntegerPDU pdu)
		{
			// Always exactly four bytes; being an int, the value cannot fall outside this range,
			// so no check is needed.
			writer.putInt(pdu.value);
		}
	}
}
