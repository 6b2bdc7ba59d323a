/*
 * Holds and encodes the response to a validate-credential command: one opcode byte followed by a
 * value of any length. The value carries no length field, so the adapter takes everything left in
 * the reader after the opcode, and this PDU can only sit at the end of its buffer. Equality and
 * hashing compare the encoded bytes.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

public class ValidateCredentialResponsePDU extends TRPApplicationResponseFormatPDU {

	public static final byte OPCODE = 9;

	private final byte[] validB;

	public ValidateCredentialResponsePDU(byte[] validB) {
		super();

		// Only null is refused; an empty array is accepted and encodes as the opcode alone.
		if (validB == null) {
			throw new IllegalArgumentException("validB == null");
		}

		this.validB = validB;
	}

	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	public byte[] getValidB() {
		return validB;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (this == obj) {
			result = true;

		} else if (obj != null && obj instanceof ValidateCredentialResponsePDU) {
			ValidateCredentialResponsePDU other = (ValidateCredentialResponsePDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}

		return result;
	}

	public static ValidateCredentialResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ValidateCredentialResponsePDU.class);
	}

	public static class Adapter implements PDUAdapter<ValidateCredentialResponsePDU> {

		@Override
		public ValidateCredentialResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			if (reader.nextByte() != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}

			// Every remaining byte becomes the value, so any data following the response in the
			// same reader would be absorbed into it.
			byte[] validB = reader.getRemaining();

			return new ValidateCredentialResponsePDU(validB);
		}

		@Override
		public void write(PacketWriter writer, ValidateCredentialResponsePDU pdu) {
			writer.putByte(OPCODE);
			// Written without a length prefix, which is why read must consume the rest of the
			// input.
			writer.putBytes(pdu.validB);
		}
	}
}
