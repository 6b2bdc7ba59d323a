package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A signed 64-bit integer value.
 */
public class Signed64BitIntegerPDU extends ValuePDU
{
	/**
	 * Maximum value.
	 */
	public static final long MAX_VALUE = 9223372036854775807L;
	
	/**
	 * Minimum value.
	 */
	public static final long MIN_VALUE = -9223372036854775808L;
	
	/**
	 * The signed 64-bit integer value.
	 */
	private final long value;
	
	/**
	 * Constructs a new {@link Signed64BitIntegerPDU} with the given value.
	 * @param value		the value.
	 */
	public Signed64BitIntegerPDU(final long value)
	{
		this.value = value;
	}
	
	/**
	 * Gets the value.
	 * @return	the value.
	 */
	public long getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return "Signed64BitInteger [value=" + value + "]";
	}

	@Override
	public int hashCode()
	{
		// The hash comes from the eight-byte encoding, so it agrees with equals.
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
		else if (obj != null && obj instanceof Signed64BitIntegerPDU)
		{
			// The instanceof test also accepts DateTimePDU, which extends this class, so the
			// outcome rests only on the encoded bytes.
			final var other = (Signed64BitIntegerPDU)obj;
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link Signed64BitIntegerPDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link Signed64BitIntegerPDU} from.
	 * @return				the {@link Signed64BitIntegerPDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link Signed64BitIntegerPDU}.
	 */
	public static Signed64BitIntegerPDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(Signed64BitIntegerPDU.class);
	}
	
	/**
	 * The PDU adapter for reading and writing {@link Signed64BitIntegerPDU}s.
	 */
	public static class Adapter implements PDUAdapter<Signed64BitIntegerPDU>
	{
		@Override
		public Signed64BitIntegerPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			// Eight bytes are read as a signed long; DateTimePDU uses the same wire form.
			return new Signed64BitIntegerPDU(reader.nextLong());
		}

		@Override
		public void write(final PacketWriter writer, final Signed64BitIntegerPDU pdu)
		{
			// Always exactly eight bytes; being a long, the value cannot fall outside this range,
			// so no check is needed.
			writer.putLong(pdu.value);
		}
	}
}
