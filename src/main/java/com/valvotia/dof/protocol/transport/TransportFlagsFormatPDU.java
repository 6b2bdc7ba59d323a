/*
 * Marks a security mode-of-operation header whose fields are empty. The nested Adapter reads
 * nothing from the packet and writes nothing, so this PDU adds no bytes of its own. fromBytes
 * decodes through a PacketReader, and equals and hashCode compare the toBytes form.
 */
package com.valvotia.dof.protocol.transport;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.dpp.SecurityModeOfOperationHeaderFieldsPDU;

import java.util.Arrays;

public class TransportFlagsFormatPDU extends SecurityModeOfOperationHeaderFieldsPDU
{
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
			if (obj != null && obj instanceof TransportFlagsFormatPDU)
			{
				TransportFlagsFormatPDU other = (TransportFlagsFormatPDU) obj;
				equal = Arrays.equals(this.toBytes(), other.toBytes());
			}
		}
		return equal;
	}

	public static TransportFlagsFormatPDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(TransportFlagsFormatPDU.class);
	}

	public static class Adapter implements PDUAdapter<TransportFlagsFormatPDU>
	{
		@Override
		public TransportFlagsFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			// No bytes are consumed, so the reader stays positioned at whatever follows.
			return new TransportFlagsFormatPDU();
		}

		/**
		 * Writes no bytes, mirroring read, which consumes none.
		 */
		@Override
		public void write(PacketWriter writer, TransportFlagsFormatPDU pdu)
		{
		}
	}
}
