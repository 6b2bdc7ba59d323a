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

/**
 * Request Security Scopes Command
 */
public class RequestSecurityScopesCommandAlternatePDU extends TRPApplicationCommandFormatPDU {
	/**
	 * Written first and checked first on read. This value keeps the alternate command apart from
	 * RequestSecurityScopesCommandPDU, which uses 0b0000_0100.
	 */
	public static final byte OPCODE = 0b0000_1011;
	
	private final SecurityDomainPDU domain;
	private final RequestSecurityScopesRequestBlockAlternatePDU initiatorBlock;

	/**
	 * Both parts are required and a null fails here, so the adapter always has two PDUs to write.
	 */
	public RequestSecurityScopesCommandAlternatePDU(SecurityDomainPDU domain, RequestSecurityScopesRequestBlockAlternatePDU initiatorBlock) {
		super();
		if (domain == null) throw new IllegalArgumentException("domain == null");
		if (initiatorBlock == null) throw new IllegalArgumentException("initiatorBlock == null");

		this.domain = domain;
		this.initiatorBlock = initiatorBlock;
	}

	/**
	 * Gets the OPCODE for the request
	 */
	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	/**
	 * Gets the domain list including all scopes to use this new Security Scope.
	 */
	public SecurityDomainPDU getDomain() {
		return domain;
	}

	/**
	 * Gets the block of information to initiate the request
	 */
	public RequestSecurityScopesRequestBlockAlternatePDU getInitiatorBlock() {
		return initiatorBlock;
	}

	/**
	 * Hash and equality both come from the encoded bytes, so they always agree. Each call
	 * serializes the whole PDU again.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq = false;
		if (this == obj) {
			eq = true;
		} else if ((obj != null) && (obj instanceof RequestSecurityScopesCommandAlternatePDU)) {
			RequestSecurityScopesCommandAlternatePDU other = (RequestSecurityScopesCommandAlternatePDU) obj;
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
	public static RequestSecurityScopesCommandAlternatePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(RequestSecurityScopesCommandAlternatePDU.class);
	}

	/**
	 * Adapter for reading and writing this PDU from the network 
	 */
	public static class Adapter implements PDUAdapter<RequestSecurityScopesCommandAlternatePDU> {

		@Override
		public RequestSecurityScopesCommandAlternatePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The opcode is consumed and checked before any field is parsed. Any other byte aborts
			// with MalformedBinaryException.
			if (reader.nextByte() != OPCODE) throw new MalformedBinaryException("Invalid Opcode");
			SecurityDomainPDU domain = reader.nextPDU(SecurityDomainPDU.class);
			RequestSecurityScopesRequestBlockAlternatePDU initiatorBlock = reader.nextPDU(RequestSecurityScopesRequestBlockAlternatePDU.class);
			
			return new RequestSecurityScopesCommandAlternatePDU(domain, initiatorBlock);
		}

		@Override
		public void write(PacketWriter writer, RequestSecurityScopesCommandAlternatePDU pdu) {
			// The field order must match read: opcode, domain, then initiator block.
			writer.putByte(OPCODE);
			writer.putPDU(pdu.domain);
			writer.putPDU(pdu.initiatorBlock);
		}
		
	}
	

}
