/*
 * Server's first resolution reply for credential type 2: the 32-byte VALID_B confirmation hash
 * followed by the 32-byte masked KEY. The encoding is type, stage byte 1, a 24-bit length of 64,
 * then the two fields back to back. Read checks type and stage, skips the length and takes 32
 * bytes for each field in that order.
 */
package com.valvotia.dof.protocol.srp;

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

public class SRPResolutionResponseStage1PDU extends IdentityResolutionPDU {
	public static final short CREDENTIAL_TYPE = 2;
	public static final int STAGE = 1;
	/**
	 * Sum of the two 32-byte fields; written as the length prefix.
	 */
	public static final int LENGTH = 64;
	
	private byte[] validB;
	private byte[] key;
	
	public SRPResolutionResponseStage1PDU(
			byte[] validB,
			byte[] key) {
		
		// Both fields must be exactly 32 bytes, the sizes read consumes, so the written length of
		// 64 always matches the body.
		if (validB == null || validB.length != 32)
			throw new IllegalArgumentException("validB == null || validB.length != 32");
		if (key == null || key.length != 32)
			throw new IllegalArgumentException("key == null || key.length != 32");

		this.validB = validB;
		this.key = key;
	}
	
	@Override
	public short getCredentialType() {
		return CREDENTIAL_TYPE;
	}

	@Override
	public short getStage() {
		return STAGE;
	}
	
	public byte[] getValidB() {
		return validB;
	}
	
	public byte[] getKey() {
		return key;
	}

	@Override
	public int hashCode() {
		// Hash and equality come from the encoding, so matching validB and key contents give equal
		// PDUs.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean z = false;

		if (this == obj) {
			z = true;
		} else if (obj != null && obj instanceof SRPResolutionResponseStage1PDU) {
			SRPResolutionResponseStage1PDU other = (SRPResolutionResponseStage1PDU) obj;
			z = Arrays.equals(toBytes(), other.toBytes());
		}

		return z;
	}
	
	public static SRPResolutionResponseStage1PDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SRPResolutionResponseStage1PDU.class);
	}

	public static class Adapter implements PDUAdapter<SRPResolutionResponseStage1PDU> {
		@Override
		public SRPResolutionResponseStage1PDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			if (reader.nextCompressedUnsigned16Bit().getValue() != CREDENTIAL_TYPE) {
				throw new MalformedBinaryException("Invalid credential type.");
			}
			if (reader.nextByte() != STAGE) {
				throw new MalformedBinaryException("Invalid stage.");
			}
			
			// The length is skipped because both field sizes are fixed.
			reader.nextCompressedUnsigned24Bit();
			byte[] validB = reader.nextBytes(32);
			// The order, validB then key, must match write.
			byte[] key = reader.nextBytes(32);
			
			return new SRPResolutionResponseStage1PDU(validB, key);
		}

		@Override
		public void write(PacketWriter writer, SRPResolutionResponseStage1PDU pdu) {
			writer.putPDU(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE));
			writer.putByte((byte)STAGE);
			writer.putPDU(new CompressedUnsigned24BitPDU(LENGTH));
			writer.putBytes(pdu.validB);
			writer.putBytes(pdu.key);
		}
	}
}
