/*
 * Represents the TRP response with opcode 0x0A, which carries a responding security domain, an
 * initiator remote key grant and a remote-domain response block. All three parts are required, and
 * the constructor throws IllegalArgumentException for any null, so every built or decoded instance
 * has each part. The Adapter writes the opcode byte and then the three nested PDUs in a fixed
 * order. Read expects them in that same order and decodes each through the reader's nextPDU for
 * its class. equals and hashCode compare the toBytes form, so two responses are equal only when
 * their encodings match byte for byte.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.KeyGrantPDU;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;

import java.util.Arrays;

public class RequestDiscoveredRemoteDomainResponsePDU extends TRPApplicationResponseFormatPDU
{
	/**
	 * Checked against the first byte on read; a mismatch stops decoding before any nested PDU is
	 * touched.
	 */
	public static final byte OPCODE = 0x0A;

	private final SecurityDomainPDU respondingDomain;
	private final KeyGrantPDU initiatorRemoteKeyGrant;
	private final RequestRemoteDomainResponseBlockPDU remoteDomainResponseBlock;

	public RequestDiscoveredRemoteDomainResponsePDU(SecurityDomainPDU respondingDomain, KeyGrantPDU initiatorRemoteKeyGrant, RequestRemoteDomainResponseBlockPDU remoteDomainResponseBlock)
	{
		// Each part is checked up front so that write never has a null to serialize.
		if (respondingDomain == null)
		{
			throw new IllegalArgumentException("respondingDomain == null");
		}
		if (initiatorRemoteKeyGrant == null)
		{
			throw new IllegalArgumentException("initiatorRemoteKeyGrant == null");
		}
		if (remoteDomainResponseBlock == null)
		{
			throw new IllegalArgumentException("remoteDomainResponseBlock == null");
		}
		this.respondingDomain = respondingDomain;
		this.initiatorRemoteKeyGrant = initiatorRemoteKeyGrant;
		this.remoteDomainResponseBlock = remoteDomainResponseBlock;
	}

	@Override
	public byte getOpcode()
	{
		return OPCODE;
	}

	public SecurityDomainPDU getRespondingDomain()
	{
		return respondingDomain;
	}

	public KeyGrantPDU getInitiatorRemoteKeyGrant()
	{
		return initiatorRemoteKeyGrant;
	}

	public RequestRemoteDomainResponseBlockPDU getRemoteDomainResponseBlock()
	{
		return remoteDomainResponseBlock;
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
			if (obj != null && obj instanceof RequestDiscoveredRemoteDomainResponsePDU)
			{
				RequestDiscoveredRemoteDomainResponsePDU other = (RequestDiscoveredRemoteDomainResponsePDU) obj;
				equal = Arrays.equals(this.toBytes(), other.toBytes());
			}
		}
		return equal;
	}

	public static RequestDiscoveredRemoteDomainResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException
	{
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(RequestDiscoveredRemoteDomainResponsePDU.class);
	}

	public static class Adapter implements PDUAdapter<RequestDiscoveredRemoteDomainResponsePDU>
	{
		@Override
		public RequestDiscoveredRemoteDomainResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException
		{
			// The opcode is read before the nested PDUs, so a packet of another type is rejected
			// early.
			byte opcode = reader.nextByte();
			if (opcode != OPCODE)
			{
				throw new MalformedBinaryException("Invalid Opcode");
			}
			// These three reads must keep the order that write uses; swapping them would decode
			// one nested type from another's bytes.
			SecurityDomainPDU respondingDomain = reader.nextPDU(SecurityDomainPDU.class);
			KeyGrantPDU initiatorRemoteKeyGrant = reader.nextPDU(KeyGrantPDU.class);
			RequestRemoteDomainResponseBlockPDU remoteDomainResponseBlock = reader.nextPDU(RequestRemoteDomainResponseBlockPDU.class);
			return new RequestDiscoveredRemoteDomainResponsePDU(respondingDomain, initiatorRemoteKeyGrant, remoteDomainResponseBlock);
		}

		@Override
		public void write(PacketWriter writer, RequestDiscoveredRemoteDomainResponsePDU pdu)
		{
			// Writes the opcode first, then the domain, key grant and response block, mirroring
			// read.
			writer.putByte(OPCODE);
			writer.putPDU(pdu.respondingDomain);
			writer.putPDU(pdu.initiatorRemoteKeyGrant);
			writer.putPDU(pdu.remoteDomainResponseBlock);
		}
	}
}
