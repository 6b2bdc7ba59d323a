/*
 * Holds what an SRP identity needs to be restored: security domain, node identifier and a 32-byte
 * partial x, encoded after credential type 2 and stage byte 255. The adapter writes the fields in
 * a fixed order and reads them back in the same order, checking type and stage first. Parsed
 * values go through the constructor, so the non-null and 32-byte rules apply to built and decoded
 * instances alike. Equality and hash code compare the serialized bytes.
 */
package com.valvotia.dof.protocol.srp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.IdentityPersistencePDU;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class SRPPersistencePDU extends IdentityPersistencePDU {
	public static final short CREDENTIAL_TYPE = 2;
	/**
	 * Stage byte on the wire; 255 does not fit a signed byte, which is why read masks it.
	 */
	public static final int STAGE = 255;
	
	private final SecurityDomainPDU securityDomain;
	private final SecurityNodeIdentifierPDU  securityNodeIdentifier;
	/**
	 * Must be 32 bytes, the size of a partial_x SHA-256 hash from SRPCryptography; it is written
	 * with no length prefix.
	 */
	private final byte[] partialX;
	
	public SRPPersistencePDU(
			SecurityDomainPDU securityDomain, 
			SecurityNodeIdentifierPDU securityNodeIdentifier, 
			byte[] partialX) {
		if (securityDomain == null) {
			throw new IllegalArgumentException("securityDomain == null");
		}
		
		if (securityNodeIdentifier == null) {
			throw new IllegalArgumentException("securityNodeIdentifier == null");
		}
		
		if (partialX == null || partialX.length != 32) {
			throw new IllegalArgumentException("partialX == null || partialX.length != 32");
		}
		

		this.securityDomain = securityDomain;
		this.securityNodeIdentifier = securityNodeIdentifier;
		this.partialX = partialX;
	}
	
	@Override
	public short getCredentialType() {
		return CREDENTIAL_TYPE;
	}
	
	public static int getStage() {
		return STAGE;
	}

	public SecurityDomainPDU getSecurityDomain() {
		return securityDomain;
	}

	public SecurityNodeIdentifierPDU getSecurityNodeIdentifier() {
		return securityNodeIdentifier;
	}

	public byte[] getPartialX() {
		return partialX;
	}

	/**
	 * Hashing the encoding keeps hashCode consistent with equals, which compares encodings too;
	 * each call serializes the whole PDU.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean z = false;

		if (this == obj) {
			z = true;
		} else if (obj != null && obj instanceof SRPPersistencePDU) {
			SRPPersistencePDU other = (SRPPersistencePDU) obj;
			z = Arrays.equals(toBytes(), other.toBytes());
		}

		return z;
	}
	
	public static SRPPersistencePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SRPPersistencePDU.class);
	}
	
	public static class Adapter implements PDUAdapter<SRPPersistencePDU> {
		@Override
		public SRPPersistencePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			if (reader.nextCompressedUnsigned16Bit().getValue() != CREDENTIAL_TYPE) {
				throw new MalformedBinaryException("Invalid credential type.");
			}
			
			// nextByte yields a signed byte, so 255 arrives as -1; masking with 0xFF restores 255
			// before the compare.
			if ((reader.nextByte() & 0xFF) != STAGE) {
				throw new MalformedBinaryException("Invalid stage");
			}
			
			SecurityDomainPDU securityDomain = reader.nextPDU(SecurityDomainPDU.class);
			SecurityNodeIdentifierPDU securityNodeIdentifier = reader.nextPDU(SecurityNodeIdentifierPDU.class);
			// A fixed 32 bytes with no length prefix, the size the constructor requires.
			byte[] partialX = reader.nextBytes(32);
			
			return new SRPPersistencePDU(securityDomain, securityNodeIdentifier, partialX);
		}

		@Override
		public void write(PacketWriter writer, SRPPersistencePDU pdu) {
			writer.putPDU(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE));
			writer.putByte(STAGE);
			writer.putPDU(pdu.securityDomain);
			writer.putPDU(pdu.securityNodeIdentifier);
			writer.putBytes(pdu.partialX);
		}
	}
}
