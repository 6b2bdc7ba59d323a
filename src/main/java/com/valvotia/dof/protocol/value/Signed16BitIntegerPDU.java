package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A signed 16-bit integer value.
 */
public class Signed16BitIntegerPDU extends ValuePDU
{
	/**
	 * Maximum value.
	 */
	public static final short MAX_VALUE = 32767;
	
	/**
	 * Minimum value.
	 */
	public static final short MIN_VALUE = -32768;
	
	/**
	 * The signed 16-bit integer value.
	 */
	private final short value;
	
	/**
	 * Constructs a new {@link Signed16BitIntegerPDU} with the given value.
	 * @param value		the value.
	 */
	public Signed16BitIntegerPDU(final short value)
	{
		this.value = value;
	}
	
	/**
	 * Gets the value.
	 * @return	the value.
	 */
	public short getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return "Signed16BitInteger [value=" + value + "]";
	}

	@Override
	public int hashCode()
	{
		// The hash comes from the two-byte encoding, so it agrees with equals.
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
		else if (obj != null && obj instanceof Signed16BitIntegerPDU)
		{
			final var other = (Signed16BitIntegerPDU)obj;
			// Only another Signed16BitIntegerPDU can be equal here, so a wider integer PDU holding
			// the same number is not equal.
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link Signed16BitIntegerPDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link Signed16BitIntegerPDU} from.
	 * @return				the {@link Signed16BitIntegerPDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link Signed16BitIntegerPDU}.
	 */
	public static Signed16BitIntegerPDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(Signed16BitIntegerPDU.class);
	}
	
	/**
	 * The PDU adapter for reading and writing {@link Signed16BitIntegerPDU}s.
	 */
	public static class Adapter implements PDUAdapter<Signed16BitIntegerPDU>
	{
		@Override
		public Signed16BitIntegerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			// Two bytes are read as a signed short, which covers the whole MIN_VALUE to MAX_VALUE
			// range.
			return new Signed16BitIntegerPDU(reader.nextShort());
		}

		@Override
		public void write(final PacketWriter writer, final Signed16BitIntegerPDU pdu)
		{
			// Always exactly two bytes; being a short, the value cannot fall outside this range,
			// so no check is needed.
			writer.putShort(pdu.value);
		}
	}
}
