/*
 * Defines the SRP credential-format PDU: a fixed credential type of 2 plus a security node
 * identifier. It is parsed through the generic base credential format and checked on the way in.
 */
package com.valvotia.dof.protocol.srp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.BaseCredentialFormatPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public class SRPIdentificationPDU extends BaseCredentialFormatPDU {
	public static final short CREDENTIAL_TYPE = 2;

	
	public SRPIdentificationPDU(SecurityNodeIdentifierPDU securityNodeIdentifier) {
		super(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE), securityNodeIdentifier);
	}

	public static SRPIdentificationPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SRPIdentificationPDU.class);
	}
	
	/**
	 * Reads the base credential format first, so the field layout comes from
	 * BaseCredentialFormatPDU; this adapter adds only the credential type check.
	 */
	public static class Adapter implements PDUAdapter<SRPIdentificationPDU> {
		@Override
		public SRPIdentificationPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			BaseCredentialFormatPDU base = reader.nextPDU(BaseCredentialFormatPDU.class);
			
			// Validate Credential Type
			if (base.getCredentialType().getValue() != CREDENTIAL_TYPE) {
				throw new MalformedBinaryException("Invalid Credential Type");
			}
			
			// Only the identifier is carried over; the constructor sets the credential type back
			// to 2.
			return new SRPIdentificationPDU(base.getSecurityNodeIdentifier());
		}
		
		@Override
		public void write(PacketWriter writer, SRPIdentificationPDU pdu) {
			writer.putPDU(pdu);
		}
	}
}
