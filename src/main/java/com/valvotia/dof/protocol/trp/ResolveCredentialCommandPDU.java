/*
 * Holds and encodes the ResolveCredential command, which is a security domain plus an identity
 * resolution request. The Adapter checks for opcode 0x06, then reads the domain and the request,
 * passing the read context down to both. Write emits the opcode and the same two parts in the same
 * order. Both parts are required, and equality and hashing work on the serialized bytes.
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
 * ResolveCredential application command data
 */
public class ResolveCredentialCommandPDU extends TRPApplicationCommandFormatPDU {

    /**
     * Same value as ResolveCredentialResponsePDU.OPCODE. Command and response are separated by the
     * context, not by this opcode.
     */
    public final static byte OPCODE = 0x06;
	
	private final SecurityDomainPDU domain;
	private final IdentityResolutionPDU request;
	
	public ResolveCredentialCommandPDU(SecurityDomainPDU domain, 
			IdentityResolutionPDU request) {
		
		// Both fields are mandatory, so write can put them without null checks.
		if(domain == null) throw new IllegalArgumentException("domain == null");
		if(request == null) throw new IllegalArgumentException("request == null");
		
		this.domain = domain;
		this.request = request;
	}
	
	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	
	public SecurityDomainPDU getDomain() {
		return domain;
	}


	public IdentityResolutionPDU getRequest() {
		return request;
	}


	@Override
	public int hashCode() {
		// Hash of the encoded bytes, which keeps it consistent with equals, since equals also
		// compares bytes.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) result = true;
		else if(obj == null) result = false;
		else if(obj instanceof ResolveCredentialCommandPDU) {
			ResolveCredentialCommandPDU other = (ResolveCredentialCommandPDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

    public static ResolveCredentialCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ResolveCredentialCommandPDU.class);
    }

    public static class Adapter implements PDUAdapter<ResolveCredentialCommandPDU> {
        @Override
        public ResolveCredentialCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Consumes the opcode byte that the command dispatcher only peeked.
            if (reader.nextByte() != ResolveCredentialCommandPDU.OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }
            // The context is forwarded here, so the nested adapters see the same command or
            // response state as this read.
            SecurityDomainPDU domain = reader.nextPDU(SecurityDomainPDU.class, context);
            IdentityResolutionPDU request = reader.nextPDU(IdentityResolutionPDU.class, context);
            return new ResolveCredentialCommandPDU(domain, request);
        }

        @Override
        public void write(PacketWriter writer, ResolveCredentialCommandPDU pdu) {
            writer.putByte(ResolveCredentialCommandPDU.OPCODE);
            writer.putPDU(pdu.domain);
            writer.putPDU(pdu.request);
        }
    }
}
