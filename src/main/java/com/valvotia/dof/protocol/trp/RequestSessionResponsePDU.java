/*
 * Holds and encodes the RequestSession response, which is a responder key grant, an initiator key
 * grant and an authentication response block, none of them null. Its Adapter writes opcode 0x03
 * and then the three parts in that order, and reads them back in the same order after checking the
 * opcode. The two key grants share one type, so only their position on the wire tells which is
 * which. Equality and hashing compare the serialized bytes.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.AuthenticationResponseBlockPDU;
import com.valvotia.dof.protocol.security.KeyGrantPDU;

import java.util.Arrays;

/**
 * Request Session application response data
 */
public class RequestSessionResponsePDU extends TRPApplicationResponseFormatPDU {

    /**
     * Equal to RequestSessionCommandPDU.OPCODE. The surrounding TRP format chooses command or
     * response from the context before this byte is looked at.
     */
    public final static byte OPCODE = 0x03;
	
	/**
	 * Both grants are KeyGrantPDU, so passing them to the constructor in swapped order yields a
	 * valid but different encoding.
	 */
	private final KeyGrantPDU responderKeyGrant;
	private final KeyGrantPDU initiatorKeyGrant;
	private final AuthenticationResponseBlockPDU authenticationResponseBlock;
	
	public RequestSessionResponsePDU(KeyGrantPDU responderKeyGrant,
			KeyGrantPDU initiatorKeyGrant,
			AuthenticationResponseBlockPDU authenticationResponseBlock) {
		// All three parts are required, which lets write put each of them without further checks.
		if(responderKeyGrant == null) throw new IllegalArgumentException("responderKeyGrant == null");
		if(initiatorKeyGrant == null) throw new IllegalArgumentException("initiatorKeyGrant == null");
		if(authenticationResponseBlock == null) throw new IllegalArgumentException("authenticationResponseBlock == null");
		
		this.responderKeyGrant = responderKeyGrant;
		this.initiatorKeyGrant = initiatorKeyGrant;
		this.authenticationResponseBlock = authenticationResponseBlock;
	}

	
	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	
	public KeyGrantPDU getResponderKeyGrant() {
		return responderKeyGrant;
	}

	public KeyGrantPDU getInitiatorKeyGrant() {
		return initiatorKeyGrant;
	}

	public AuthenticationResponseBlockPDU getAuthenticationResponseBlock() {
		return authenticationResponseBlock;
	}


	@Override
	public int hashCode() {
		// Built from toBytes(), so it agrees with equals. It costs a full serialization on every
		// call.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) result = true;
		else if(obj == null) result = false;
		else if(obj instanceof RequestSessionResponsePDU) {
			RequestSessionResponsePDU other = (RequestSessionResponsePDU) obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

    public static RequestSessionResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestSessionResponsePDU.class);
    }

    public static class Adapter implements PDUAdapter<RequestSessionResponsePDU> {
        @Override
        public RequestSessionResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Any first byte other than 0x03 stops the read before the grants are parsed.
            if (reader.nextByte() != RequestSessionResponsePDU.OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }
            // The first KeyGrantPDU read is the responder's and the second is the initiator's,
            // matching the order in write.
            KeyGrantPDU responderKeyGrant = reader.nextPDU(KeyGrantPDU.class);
            KeyGrantPDU initiatorKeyGrant= reader.nextPDU(KeyGrantPDU.class);
            AuthenticationResponseBlockPDU authenticationResponseBlock = reader.nextPDU(AuthenticationResponseBlockPDU.class);
            return new RequestSessionResponsePDU(responderKeyGrant, initiatorKeyGrant, authenticationResponseBlock);
        }

        @Override
        public void write(PacketWriter writer, RequestSessionResponsePDU pdu) {
            writer.putByte(RequestSessionResponsePDU.OPCODE);
            writer.putPDU(pdu.responderKeyGrant);
            writer.putPDU(pdu.initiatorKeyGrant);
            writer.putPDU(pdu.authenticationResponseBlock);
        }
    }
}
