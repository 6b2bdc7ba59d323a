/*
 * Holds and encodes the ResolveCredential response, which carries a single identity resolution
 * result. The Adapter expects opcode 0x06 followed by that result, which it reads with the
 * caller's context. Write produces the same two items in the same order. Equality and hashing
 * compare serialized bytes.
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

import java.util.Arrays;

/**
 * ResolveCredential application response data
 */
public class ResolveCredentialResponsePDU extends TRPApplicationResponseFormatPDU {

    /**
     * Matches ResolveCredentialCommandPDU.OPCODE. The enclosing TRP format picks the response side
     * when the context is not a command.
     */
    public final static byte OPCODE = 0x06;
	
	private final IdentityResolutionPDU response;
	
	public ResolveCredentialResponsePDU(IdentityResolutionPDU response) {
		// The response is required, so every instance has a body to serialize after the opcode.
		if(response == null) throw new IllegalArgumentException("response == null");
		
		this.response = response;
	}

	
	@Override
	public byte getOpcode() {
		return OPCODE;
	}


	public IdentityResolutionPDU getResponse() {
		return response;
	}


	@Override
	public int hashCode() {
		// Derived from toBytes(), so equal instances hash alike.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) result = true;
		else if(obj == null) result = false;
		else if(obj instanceof ResolveCredentialResponsePDU) {
			ResolveCredentialResponsePDU other = (ResolveCredentialResponsePDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

    public static ResolveCredentialResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ResolveCredentialResponsePDU.class);
    }

    public static class Adapter implements PDUAdapter<ResolveCredentialResponsePDU> {
        @Override
        public ResolveCredentialResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // A first byte of 0x06 lets the read go on to the identity resolution. Any other first
            // byte throws MalformedBinaryException before the body is touched.
            if (reader.nextByte() != ResolveCredentialResponsePDU.OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }
            // The context is passed on so the nested read sees the same state as the enclosing
            // one.
            IdentityResolutionPDU response = reader.nextPDU(IdentityResolutionPDU.class, context);
            return new ResolveCredentialResponsePDU(response);
        }

        @Override
        public void write(PacketWriter writer, ResolveCredentialResponsePDU pdu) {
            writer.putByte(ResolveCredentialResponsePDU.OPCODE);
            writer.putPDU(pdu.response);
        }
    }
}
