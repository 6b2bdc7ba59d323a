/*
 * Represents a security mode-of-operation initialization that holds no state. Its data is empty,
 * and its wire form is one compressed unsigned 16-bit value of zero. The nested Adapter writes
 * that zero, and on reading it accepts only zero, so decoding and encoding give the same value
 * back. fromBytes hands a byte array to a PacketReader for decoding, and equals and hashCode both
 * work on the toBytes form rather than on fields.
 */
package com.valvotia.dof.protocol.transport;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationInitializationPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class ModeInitializationPDU extends SecurityModeOfOperationInitializationPDU
{
	
	@Override
	public byte[] getData()
	{	
		// Returns a new empty array on each call, because this mode carries no initialization
		// data.
		return new byte[0];
	}

	@Override
	public int hashCode()
	{
		// Hashing the toBytes output keeps hashCode consistent with equals, which compares the
		// same bytes.
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean equal = false;
		if (this == obj)
		{
			equal = true;
		}
		else
		{
			if (obj != null && obj instanceof ModeInitializationPDU)
			{
				ModeInitializationPDU other = (ModeInitializationPDU) obj;
				equal = Arrays.equals(this.toBytes(), other.toBytes());
			}
		}
		return equal;
	}

	public static ModeInitializationPDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ModeInitializationPDU.class);
	}

	public static class Adapter implements PDUAdapter<ModeInitializationPDU>
	{
		@Override
		public ModeInitializationPDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			// Only zero is allowed here; any other value, such as 1, is treated as state this mode
			// cannot hold and fails decoding.
			int cuInt = reader.nextCompressedUnsigned16Bit().getValue();
			if (cuInt != 0)
			{
				throw new MalformedBinaryException("Cannot have initial state.");
			}
			return new ModeInitializationPDU();
		}

		@Override
		public void write(PacketWriter writer, ModeInitializationPDU pdu)
		{
			// Writes zero, the only value read accepts.
			writer.putPDU(new CompressedUnsigned16BitPDU(0));
		}
	}
}
