/*
 * First client resolution message for credential type 2, carrying only the 32-byte VALID_A
 * confirmation hash. The encoding is type, stage byte 1, a 24-bit length of 32, then the hash.
 * Read checks type and stage, skips the length and always takes 32 bytes.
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
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;

import java.util.Arrays;

public class SRPResolutionRequestStage1PDU extends IdentityResolutionPDU {
	public static final short CREDENTIAL_TYPE = 2;
	public static final short STAGE = 1;
	/**
	 * Both the required size of validA and the value of the length field written before it.
	 */
	public static final int LENGTH = 32;
	private byte[] validA;
	
	public SRPResolutionRequestStage1PDU(byte[] validA) {
		
		// Built and parsed instances pass the same check, so a PDU never holds a hash of another
		// size.
		if (validA == null || validA.length != LENGTH) {
			throw new IllegalArgumentException("validA == null || validA.length != 32");
		}
		
		this.validA = validA;
	}
	
	@Override
	public short getCredentialType() {
		return CREDENTIAL_TYPE;
	}

	@Override
	public short getStage() {
		return STAGE;
	}
	
	public byte[] getValidA() {
		return validA;
	}

	@Override
	public int hashCode() {
		// Equality and hash both come from the encoding, so two PDUs with the same validA content
		// are equal.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean z = false;

		if (this == obj) {
			z = true;
		} else if (obj != null && obj instanceof SRPResolutionRequestStage1PDU) {
			SRPResolutionRequestStage1PDU other = (SRPResolutionRequestStage1PDU) obj;
			z = Arrays.equals(toBytes(), other.toBytes());
		}

		return z;
	}

	@Override
	public String toString() {
		return "SRPResolutionRequestStage1PDU [validA=" + BinaryUtil.bytesToHexString(validA)
				+ "]";
	}
	
	public static SRPResolutionRequestStage1PDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SRPResolutionRequestStage1PDU.class);
	}
	
	public static class Adapter implements PDUAdapter<SRPResolutionRequestStage1PDU> {
		@Override
		public SRPResolutionRequestStage1PDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			if (reader.nextCompressedUnsigned16Bit().getValue() != CREDENTIAL_TYPE) {
				throw new MalformedBinaryException("Invalid credential type.");
			}
			
			// Comparing the signed byte directly works here because stage 1 is below 128.
			if (reader.nextByte() != STAGE) {
				throw new MalformedBinaryException("Invalid stage.");
			}
			
			// The declared length is read and discarded; the body size is fixed at LENGTH.
			reader.nextCompressedUnsigned24Bit();
			byte[] validA = reader.nextBytes(LENGTH);
			return new SRPResolutionRequestStage1PDU(validA);
		}

		@Override
		public void write(PacketWriter writer, SRPResolutionRequestStage1PDU pdu) {
			writer.putPDU(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE));
			writer.putByte((byte)STAGE);
			writer.putPDU(new CompressedUnsigned24BitPDU(LENGTH));
			writer.putBytes(pdu.validA);
		}
	}
}
