/*
 * Holds a TRP validate-credential response carrying VALID_b and checks it against the command it
 * answers. VALID_b is parsed as RND_LENGTH random bytes (MSG_b) followed by a source identifier
 * PDU, and getSourceID and isValid each parse it that way from a fresh reader. isValid rebuilds
 * VALID_b from the caller's shared secret, the command's MSG_a, MSG_b, the source identifier bytes
 * and the command's domain bytes, and accepts the response only on an exact byte match.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.shared.SharedKeyCryptography;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.trp.ValidateCredentialResponsePDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.SourceIdentifierPDU;

import java.util.Arrays;

public class TRPValidateCredentialResponse extends TRPResponseApplication {
	private final CipherAlgorithm cipher;
	private final byte[] validB;

	/**
	 * Constructor
	 * @param cipher cipher algorithm
	 * @param validB VALID_b
	 */
	public TRPValidateCredentialResponse(CipherAlgorithm cipher, byte[] validB) {
		this.cipher = cipher;
		this.validB = validB;
	}

	@Override
	public CipherAlgorithm getCipher() {
		return this.cipher;
	}

	public byte[] getValidB() {
		return this.validB;
	}

	public SourceID getSourceID() {
		SourceID sourceID = null;

		try {
			PacketReader reader = new PacketReader(this.validB);
			// Skips MSG_b so that the reader sits at the source identifier.
			reader.nextBytes(SharedKeyCryptography.RND_LENGTH);
			sourceID = SourceID.create(reader.nextPDU(SourceIdentifierPDU.class));
		} catch (DOFIOException e) {
			// Unlike isValid, which returns false, a parse failure here is rethrown as
			// MalformedBinaryException.
			throw new MalformedBinaryException("Malformed VALID_B");
		}

		return sourceID;
	}

	/**
	 * Method to check if VALID_b is valid
	 * @param command command
	 * @param sharedSecret shared secret
	 * @return true if valid, false otherwise
	 */
	public boolean isValid(TRPValidateCredentialCommand command, byte[] sharedSecret) {
		boolean result = false;

		// A VALID_b that is too short or has a malformed source identifier throws DOFIOException,
		// which leaves result false instead of propagating.
		try {
			PacketReader reader = new PacketReader(this.validB);
			byte[] msgB = reader.nextBytes(SharedKeyCryptography.RND_LENGTH);
			SourceIdentifierPDU sid = reader.nextPDU(SourceIdentifierPDU.class);
			// The recomputation uses the bytes parsed from this response plus values taken from
			// the given command. Passing a different command or secret changes the inputs to
			// VALID_B.
			byte[] validB = SharedKeyCryptography.VALID_B(sharedSecret, command.getMessageA(), msgB, sid.toBytes(), command.getDomainID().toBytes());
			result = Arrays.equals(this.validB, validB);
		} catch (DOFIOException e) {
			// Do nothing
		}

		return result;
	}

	@Override
	public int getOpcode() {
		return Opcodes.TRP_VALIDATE_CREDENTIAL;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		// The cipher is not encoded. Only the app id and the raw VALID_b bytes go on the wire.
		return new TRPApplicationFormatPDU(
			new CompressedUnsigned16BitPDU(this.getAppid()),
			new ValidateCredentialResponsePDU(this.validB)
		);
	}

	@Override
	public int hashCode() {
		// Hashes the serialized bytes that equals compares, keeping the two consistent.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof TRPValidateCredentialResponse) {
			TRPValidateCredentialResponse other = (TRPValidateCredentialResponse)obj;

			result = Arrays.equals(toBytes(), other.toBytes());
		}

		return result;
	}

	@Override
	public String toString() {
		return "TRPValidateCredentialResponse{" +
			"cipher=" + this.cipher +
			", validB=" + BinaryUtil.bytesToHexString(this.validB) +
		"}";
	}
}
