/*
 * Represents the TRP command with opcode 0x01, which carries a security domain and an initiator
 * block of type RequestKEKRequestBlockPDU. Both parts are required, and the constructor rejects
 * null for either. The Adapter encodes the opcode byte, then the domain, then the initiator block.
 * Read consumes them in that same order and throws MalformedBinaryException if the first byte is
 * not the opcode. fromBytes decodes a raw array through a PacketReader, and equals and hashCode
 * compare the toBytes form.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;

import java.util.Arrays;

public class RequestKEKCommandPDU extends TRPApplicationCommandFormatPDU
{
	public static final byte OPCODE = 0x01;

	private final SecurityDomainPDU domain;
	private final RequestKEKRequestBlockPDU initiatorBlock;

	public RequestKEKCommandPDU(SecurityDomainPDU domain, RequestKEKRequestBlockPDU initiatorBlock)
	{
		// Null parts are refused here, so both read and write can rely on each part being present.
		if (domain == null)
		{
			throw new IllegalArgumentException("domain == null");
		}
		if (initiatorBlock == null)
		{
			throw new IllegalArgumentException("initiatorBlock == null");
		}
		this.domain = domain;
		this.initiatorBlock = initiatorBlock;
	}

	@Override
	public byte getOpcode()
	{
		return OPCODE;
	}

	public SecurityDomainPDU getDomain()
	{
		return domain;
	}

	public RequestKEKRequestBlockPDU getInitiatorBlock()
	{
		return initiatorBlock;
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
			if (obj != null && obj instanceof RequestKEKCommandPDU)
			{
				RequestKEKCommandPDU other = (RequestKEKCommandPDU) obj;
				equal = Arrays.equals(this.toBytes(), other.toBytes());
			}
		}
		return equal;
	}

	public static RequestKEKCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(RequestKEKCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<RequestKEKCommandPDU>
	{
		@Override
		public RequestKEKCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			// A wrong first byte, such as 0x0A from another TRP message, fails here before the
			// nested PDUs are read.
			byte opcode = reader.nextByte();
			if (opcode != OPCODE)
			{
				throw new MalformedBinaryException("Invalid Opcode");
			}
			// The domain must be decoded before the block, matching the order that write uses.
			SecurityDomainPDU domain = reader.nextPDU(SecurityDomainPDU.class);
			RequestKEKRequestBlockPDU initiatorBlock = reader.nextPDU(RequestKEKRequestBlockPDU.class);
			return new RequestKEKCommandPDU(domain, initiatorBlock);
		}

		@Override
		public void write(PacketWriter writer, RequestKEKCommandPDU pdu)
		{
			writer.putByte(OPCODE);
			writer.putPDU(pdu.domain);
			// The initiator block is written last, after the domain, so the order matches read.
			writer.putPDU(pdu.initiatorBlock);
		}
	}
}
