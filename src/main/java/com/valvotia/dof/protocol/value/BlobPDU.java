package com.valvotia.dof.protocol.value;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;

import java.util.Arrays;

/**
 * A binary large object value.
 */
public class BlobPDU extends ValuePDU
{
	/**
	 * The byte blob.
	 */
	private final byte[] value;
	
	/**
	 * Constructs a new {@link BlobPDU}.
	 * @param value		the byte blob.
	 */
	public BlobPDU(final byte[] value)
	{
		// A null blob is stored as an empty array, so value is never null and a write encodes a
		// zero length.
		this.value = (value == null) ? new byte[0] : value;
	}
	
	/**
	 * Gets the byte blob.
	 * @return	the blob.
	 */
	public byte[] getValue()
	{
		// This returns the stored array itself, as the constructor keeps the caller's array;
		// changing its contents changes this PDU's encoding, hash and equality.
		return value;
	}
	
	@Override
	public String toString()
	{
		return "Blob [value=" + Arrays.toString(value) + "]";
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
		else if (obj != null && obj instanceof BlobPDU)
		{
			final var other = (BlobPDU)obj;
			equals = Arrays.equals(toBytes(), other.toBytes());
		}
		
		return equals;
	}
	
	/**
	 * Creates a {@link BlobPDU} from the given byte array.
	 * @param bytes			the bytes to create a {@link BlobPDU} from.
	 * @return				the {@link BlobPDU} instance created from the bytes.
	 * @throws BinaryFormatException	if the bytes cannot be used to create a {@link BlobPDU}.
	 */
	public static BlobPDU fromBytes(final byte[] bytes) throws BinaryFormatException
	{
		final var reader = new PacketReader(bytes);
		return reader.nextPDU(BlobPDU.class);
	}
	
	/**
	 * The PDU adapter for reading and writing {@link BlobPDU}s.
	 */
	public static class Adapter implements PDUAdapter<BlobPDU>
	{
		/**
		 * The length counts bytes and comes before them, with no terminator after the data.
		 */
		@Override
		public BlobPDU read(final PacketReader reader, final PDUContext context) throws DOFIOException
		{
			//Read the number of bytes in the byte blob.
			final int length = reader.nextCompressedUnsigned24Bit().getValue();
			
			//Read the bytes.
			return new BlobPDU(reader.nextBytes(length));
		}

		/**
		 * Written in the same order that read expects: the length taken from the array, then the
		 * raw bytes.
		 */
		@Override
		public void write(final PacketWriter writer, final BlobPDU pdu)
		{
			//Write the number of bytes in the byte blob.
			writer.putPDU(new CompressedUnsigned24BitPDU(pdu.value.length));
			
			//Write the bytes.
			writer.putBytes(pdu.value);
		}
	}
}
