/*
 * Holds a TRP rejection response: opcode 0x00, a one-byte error code and optional trailing error
 * data. The constructor limits the error code to 0 through 255 so it fits the single byte written
 * for it. The Adapter reads the opcode, then the unsigned error code, then all remaining bytes as
 * error data, so this PDU must be the last thing in the packet it is read from. equals and
 * hashCode compare the toBytes output.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

public class RejectPDU extends TRPApplicationResponseFormatPDU
{
	private static final byte OPCODE = 0x00;

	private final short errorCode;
	/**
	 * May be null; write treats null and an empty array alike by writing nothing.
	 */
	private final byte[] errorData;

	public RejectPDU(short errorCode, byte[] errorData)
	{
		// Example: 255 is accepted, while 256 or -1 is rejected, because the wire field is a
		// single byte.
		if (errorCode < 0 || errorCode > 0xFF)
		{
			throw new IllegalArgumentException("errorCode < 0 || errorCode > 0xFF");
		}
		this.errorCode = errorCode;
		this.errorData = errorData;
	}

	@Override
	public byte getOpcode()
	{
		return OPCODE;
	}

	public short getErrorCode()
	{
		return errorCode;
	}

	public byte[] getErrorData()
	{
		return errorData;
	}

	@Override
	public int hashCode()
	{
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
			if (obj != null && obj instanceof RejectPDU)
			{
				RejectPDU other = (RejectPDU) obj;
				equal = Arrays.equals(this.toBytes(), other.toBytes());
			}
		}
		return equal;
	}

	public static RejectPDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(RejectPDU.class);
	}

	public static class Adapter implements PDUAdapter<RejectPDU>
	{
		@Override
		public RejectPDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			byte opcode = reader.nextByte();
			if (opcode != OPCODE)
			{
				throw new MalformedBinaryException("Invalid Opcode");
			}
			// nextUnsignedByte yields 0 to 255, so decoded values always pass the constructor's
			// range check.
			short errorCode = reader.nextUnsignedByte();
			// Everything after the error code becomes error data, which may be an empty array.
			byte[] errorData = reader.getRemaining();
			return new RejectPDU(errorCode, errorData);
		}

		@Override
		public void write(PacketWriter writer, RejectPDU pdu)
		{
			writer.putByte(OPCODE);
			writer.putByte(pdu.errorCode);
			// Null and empty arrays are skipped, which leaves only the opcode and error code, a
			// two-byte form.
			if (pdu.errorData != null && pdu.errorData.length > 0)
			{
				writer.putBytes(pdu.errorData);
			}
		}
	}
}
