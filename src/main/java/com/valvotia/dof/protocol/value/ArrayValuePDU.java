package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;
import java.util.List;

/**
 * An array value.
 */
public class ArrayValuePDU extends ValuePDU
{
	/**
	 * The list of values.
	 */
	private final List<ValuePDU> values;
	
	/**
	 * Constructs a new {@link ArrayValuePDU}.
	 * @param values	the list of values.
	 */
	public ArrayValuePDU(final List<ValuePDU> values)
	{	
		this.values = values;
	}
	
	/**
	 * Gets the list of values.
	 * @return	the values.
	 */
	public List<ValuePDU> getValues()
	{
		return values;
	}
	
	@Override
	public String toString()
	{
		return "ArrayValue [values=" + values + "]";
	}
	
	@Override
	public int hashCode()
	{
		// The hash is taken from the encoded bytes, so it agrees with equals, which also compares
		// encodings.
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
		else if (obj != null && obj instanceof ArrayValuePDU)
		{
			final var other = (ArrayValuePDU)obj;
			// Arrays match only when their encodings match byte for byte, so element order and
			// each element's encoding both count.
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link ArrayValuePDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link ArrayValuePDU} from.
	 * @return				the {@link ArrayValuePDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link ArrayValuePDU}.
	 */
	public static ArrayValuePDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(ArrayValuePDU.class);
	}
	
	/**
	 * The PDU adapter for reading and writing {@link ArrayValuePDU}s.
	 */
	public static class Adapter implements PDUAdapter<ArrayValuePDU>
	{
		@Override
		public ArrayValuePDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			throw new UnsupportedOperationException("Not yet implemented.");
		}

		@Override
		public void write(final PacketWriter writer, final ArrayValuePDU pdu)
		{
			//Write the size:
			//	Compressed Unsigned 16-Bit
			writer.putPDU(new CompressedUnsigned16BitPDU(pdu.values.size()));
			
			//Write the values:
			for (final var v : pdu.values)
			{
				// Elements are written in list order, each through the writer's own PDU dispatch.
				writer.putPDU(v);
			}
		}
	}
}
