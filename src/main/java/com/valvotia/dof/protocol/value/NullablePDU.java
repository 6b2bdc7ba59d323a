package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

/**
 * A nullable value.
 */
public class NullablePDU extends ValuePDU
{
	/**
	 * The nullable value.
	 */
	private final ValuePDU value;
	
	/**
	 * Constructs a new nullable value.
	 * @param value		the nullable value.
	 */
	public NullablePDU(final ValuePDU value)
	{	
		// A null value is allowed and means the value is absent.
		this.value = value;
	}
	
	/**
	 * Gets the value.
	 * @return	the value, or {@code null}.
	 */
	public ValuePDU getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return "Nullable [value=" + value + "]";
	}
	
	@Override
	public int hashCode()
	{
		// Every absent value encodes as the same single byte, so all absent values share one hash
		// and are equal.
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
		else if (obj != null && obj instanceof NullablePDU)
		{
			final var other = (NullablePDU)obj;
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link NullablePDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link NullablePDU} from.
	 * @return				the {@link NullablePDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link NullablePDU}.
	 */
	public static NullablePDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(NullablePDU.class);
	}
	
	/**
	 * The PDU adapter for reading and writing {@link NullablePDU}s.
	 */
	public static class Adapter implements PDUAdapter<NullablePDU>
	{
		@Override
		public NullablePDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			throw new UnsupportedOperationException("Values containing values not yet implemented.");
		}

		@Override
		public void write(final PacketWriter writer, final NullablePDU pdu)
		{
			//A presence flag, followed by the value if present.
			if (pdu.value == null)
			{
				// An absent value is encoded as a single zero byte with nothing after it.
				writer.putByte((byte)0);
			}
			else
			{
				// Flag 1 is followed by the nested value's own encoding, so a reader must check
				// the flag before reading anything more.
				writer.putByte((byte)1);
				writer.putPDU(pdu.value);
			}
		}
	}
}
