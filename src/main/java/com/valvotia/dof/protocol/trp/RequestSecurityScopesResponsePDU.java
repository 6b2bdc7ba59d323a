/*
 * Carries the reply to a Request Security Scopes command: a key grant for the initiator and an
 * initialization block holding the granted duration, node scope and validation. Adapter.write
 * emits the opcode byte, then the key grant, then the block; Adapter.read expects the same order
 * and rejects input whose first byte is not OPCODE. Equality and hashing compare the encoded
 * bytes.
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

import java.util.Arrays;

/**
 * Request Security Scopes Response
 */
public class RequestSecurityScopesResponsePDU extends TRPApplicationResponseFormatPDU {
	/**
	 * Equal to RequestSecurityScopesCommandPDU.OPCODE (4); this class extends the response format
	 * class instead of the command format class.
	 */
	public static final byte OPCODE = 0b0000_0100;
	
	private final KeyGrantPDU initiatorKeyGrant;
	private final RequestSecurityScopesInitializationBlockPDU responseBlock;

	/**
	 * Both parts are required; a null for either throws IllegalArgumentException, and Adapter.read
	 * builds its result through this same check.
	 */
	public RequestSecurityScopesResponsePDU(KeyGrantPDU initiatorKeyGrant, RequestSecurityScopesInitializationBlockPDU responseBlock) {
		super();
		if (initiatorKeyGrant == null) throw new IllegalArgumentException("initiatorKeyGrant == null");
		if (responseBlock == null) throw new IllegalArgumentException("responseBlock == null");

		this.initiatorKeyGrant = initiatorKeyGrant;
		this.responseBlock = responseBlock;
	}

	/**
	 * Gets the OPCODE for the response
	 */
	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	/**
	 * Gets the key grant
	 */
	public KeyGrantPDU getInitiatorKeyGrant() {
		return initiatorKeyGrant;
	}

	/**
	 * Gets the initialization block
	 */
	public RequestSecurityScopesInitializationBlockPDU getResponseBlock() {
		return responseBlock;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq = false;
		if (this == obj) {
			eq = true;
		} else if ((obj != null) && (obj instanceof RequestSecurityScopesResponsePDU)) {
			RequestSecurityScopesResponsePDU other = (RequestSecurityScopesResponsePDU) obj;
			// Two responses are equal only when their full encodings match byte for byte, which
			// keeps equals consistent with hashCode.
			eq = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return eq;
	}

	/**
	 * Converts bytes to a PDU
	 * @param bytes	the bytes to convert
	 * @return	the PDU
	 * @throws BinaryFormatException	if the binary is malformed
	 */
	public static RequestSecurityScopesResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(RequestSecurityScopesResponsePDU.class);
	}

	/**
	 * Adapter for reading and writing this PDU from the network 
	 */
	public static class Adapter implements PDUAdapter<RequestSecurityScopesResponsePDU> {

		@Override
		public RequestSecurityScopesResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The opcode byte is consumed and checked first; a mismatch throws
			// MalformedBinaryException before any nested PDU is read.
			if (reader.nextByte() != OPCODE) throw new MalformedBinaryException("Invalid Opcode");
			KeyGrantPDU initiatorKeyGrant = reader.nextPDU(KeyGrantPDU.class);
			RequestSecurityScopesInitializationBlockPDU responseBlock = reader.nextPDU(RequestSecurityScopesInitializationBlockPDU.class);
			
			return new RequestSecurityScopesResponsePDU(initiatorKeyGrant, responseBlock);
		}

		@Override
		public void write(PacketWriter writer, RequestSecurityScopesResponsePDU pdu) {
			// Writing OPCODE first keeps the layout readable by read, which checks it before
			// decoding the key grant and the block.
			writer.putByte(OPCODE);
			writer.putPDU(pdu.initiatorKeyGrant);
			writer.putPDU(pdu.responseBlock);
		}
		
	}
	
}
