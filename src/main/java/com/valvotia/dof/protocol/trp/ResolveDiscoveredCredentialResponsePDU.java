/*
 * Holds and encodes the ResolveDiscoveredCredential response, which is the security domain that
 * answered plus an identity resolution result, both required. On the wire it is opcode 0x05, then
 * the domain, then the result. The Adapter reads in that order after verifying the opcode and
 * writes in the same order. Equality and hashing are defined by the serialized bytes rather than
 * by comparing fields.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.IdentityResolutionPDU;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;

import java.util.Arrays;

/**
 * ResolveDiscoveredCredential application response data
 */
public class ResolveDiscoveredCredentialResponsePDU extends TRPApplicationResponseFormatPDU {

    /**
     * Written first by the Adapter, and checked first on read.
     */
    public final static byte OPCODE = 0x05;
	
	/**
	 * The domain that produced the response. It comes before the resolution on the wire.
	 */
	private final SecurityDomainPDU respondingDomain;
	private final IdentityResolutionPDU response;
	
	public ResolveDiscoveredCredentialResponsePDU(SecurityDomainPDU respondingDomain,
			IdentityResolutionPDU response) {
		
		// Both parts are required. A null makes construction fail with an IllegalArgumentException
		// that names the argument.
		if(respondingDomain == null) throw new IllegalArgumentException("respondingDomain == null");
		if(response == null) throw new IllegalArgumentException("response == null");
		
		this.respondingDomain = respondingDomain;
		this.response = response;
	}
	
	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	public SecurityDomainPDU getRespondingDomain() {
		return respondingDomain;
	}

	public IdentityResolutionPDU getResponse() {
		return response;
	}


	@Override
	public int hashCode() {
		// Derived from toBytes(), so it agrees with equals. Each call re-encodes the PDU.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) result = true;
		else if(obj == null) result = false;
		else if(obj instanceof ResolveDiscoveredCredentialResponsePDU) {
			ResolveDiscoveredCredentialResponsePDU other = (ResolveDiscoveredCredentialResponsePDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

    public static ResolveDiscoveredCredentialResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ResolveDiscoveredCredentialResponsePDU.class);
    }

    public static class Adapter implements PDUAdapter<ResolveDiscoveredCredentialResponsePDU> {
        @Override
        public ResolveDiscoveredCredentialResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The opcode byte is consumed here. With 0x05 the read continues; with any other byte
            // it stops with MalformedBinaryException.
            if (reader.nextByte() != ResolveDiscoveredCredentialResponsePDU.OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }
            // The domain must be read before the resolution because write puts it first.
            SecurityDomainPDU respondingDomain = reader.nextPDU(SecurityDomainPDU.class);
            IdentityResolutionPDU response = reader.nextPDU(IdentityResolutionPDU.class);
            return new ResolveDiscoveredCredentialResponsePDU(respondingDomain, response);
        }

        @Override
        public void write(PacketWriter writer, ResolveDiscoveredCredentialResponsePDU pdu) {
            writer.putByte(ResolveDiscoveredCredentialResponsePDU.OPCODE);
            writer.putPDU(pdu.respondingDomain);
            writer.putPDU(pdu.response);
        }
    }
}
