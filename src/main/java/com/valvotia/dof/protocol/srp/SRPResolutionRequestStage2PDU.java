/*
 * Second client resolution request for credential type 2: the node identifier, then an optional
 * public value A. Write encodes both parts into a scratch writer first, so the 24-bit length
 * prefix covers exactly identifier plus pubA. Read decides whether A is present by comparing that
 * length with the identifier's own encoded size.
 */
package com.valvotia.dof.protocol.srp;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.IdentityResolutionPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;

import java.util.Arrays;

public class SRPResolutionRequestStage2PDU extends IdentityResolutionPDU {
	public static final short CREDENTIAL_TYPE = 2;
	public static final int STAGE = 2;
	
	private SecurityNodeIdentifierPDU securityNodeIdentifier;
	/**
	 * Zero-length when read finds only the identifier in the body.
	 */
	private byte[] pubA;

	/**
	 * Only the identifier is required; pubA is stored as given, without a length check.
	 */
	public SRPResolutionRequestStage2PDU(SecurityNodeIdentifierPDU securityNodeIdentifier, byte[] pubA) {
		
		if (securityNodeIdentifier == null) {
			throw new IllegalArgumentException("securityNodeIdentifier == null");
		}
		
		this.securityNodeIdentifier = securityNodeIdentifier;
		this.pubA = pubA;
	}
	
	@Override
	public short getCredentialType() {
		return CREDENTIAL_TYPE;
	}

	@Override
	public short getStage() {
		return STAGE;
	}
	
	public SecurityNodeIdentifierPDU getSecurityNodeIdentifier() {
		return securityNodeIdentifier;
	}
	
	public byte[] getPubA() {
		return pubA;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean z = false;

		if (this == obj) {
			z = true;
		} else if (obj != null && obj instanceof SRPResolutionRequestStage2PDU) {
			SRPResolutionRequestStage2PDU other = (SRPResolutionRequestStage2PDU) obj;
			z = Arrays.equals(toBytes(), other.toBytes());
		}

		return z;
	}
	
	@Override
	public String toString() {
		return "SRPResolutionRequestStage2PDU [securityNodeIdentifier=" + securityNodeIdentifier
				+ ", pubA=" + BinaryUtil.bytesToHexString(pubA) + "]";
	}
	
	public static SRPResolutionRequestStage2PDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SRPResolutionRequestStage2PDU.class);
	}

	
	public static class Adapter implements PDUAdapter<SRPResolutionRequestStage2PDU> {
		@Override
		public SRPResolutionRequestStage2PDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			short credentialType = reader.nextCompressedUnsigned16Bit().getValue();
			if (credentialType != CREDENTIAL_TYPE) {
				throw new MalformedBinaryException("Invalid credential type.");
			}
			
			byte stage = reader.nextByte();
			
			if (stage != STAGE) {
				throw new MalformedBinaryException("Invalid stage.");
			}
			
			// Kept, unlike in the stage 1 PDUs, because it decides whether pubA follows.
			CompressedUnsigned24BitPDU length = reader.nextCompressedUnsigned24Bit();
			
			SecurityNodeIdentifierPDU securityNodeIdentifier = reader.nextPDU(SecurityNodeIdentifierPDU.class);
			
			byte[] pubA = new byte[0];
			
			// A body longer than the re-encoded identifier is taken to hold A, read as exactly 128
			// bytes. Example: if the identifier encodes to 10 bytes and the length is 138, 128
			// bytes of A follow; if the length is 10, pubA stays empty.
			if (length.getValue() > securityNodeIdentifier.toBytes().length) {
				pubA = reader.nextBytes(128);
			}
			
			return new SRPResolutionRequestStage2PDU(securityNodeIdentifier, pubA);
		}

		@Override
		public void write(PacketWriter writer, SRPResolutionRequestStage2PDU pdu) {
			// The body is built first, so its byte count is known before the length prefix has to
			// be written.
			PacketWriter tempWriter = new PacketWriter();
			tempWriter.putPDU(pdu.securityNodeIdentifier);
			tempWriter.putBytes(pdu.pubA);
			byte [] data = tempWriter.getBytes();
			// Write Content
			writer.putPDU(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE));
			writer.putByte((byte)STAGE);
			writer.putPDU(new CompressedUnsigned24BitPDU(data.length));
			writer.putBytes(data);	
		}
	}
}
