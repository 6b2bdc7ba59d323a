/*
 * Holds and encodes a TRP validate-credential command made of a security domain, a credential and
 * a fixed 40-byte value. The constructor requires all three and an exact 40-byte length, and the
 * adapter's read builds through that same constructor, so decoded and hand-built instances meet
 * the same rules. The wire form is the opcode byte, the domain PDU, the credential PDU and then
 * the 40 raw bytes, in that order. Equality and hashing compare the encoded bytes rather than the
 * fields.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolUtil;
import com.valvotia.dof.protocol.security.BaseCredentialFormatPDU;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;

import java.util.Arrays;

public class ValidateCredentialCommandPDU extends TRPApplicationCommandFormatPDU {

	public static final byte OPCODE = 9;

	private final SecurityDomainPDU domain;
	private final BaseCredentialFormatPDU identity;
	/**
	 * Stored as given, and the getter returns this same array, so changing it afterwards changes
	 * what the PDU encodes and how it compares.
	 */
	private final byte[] validA;

	public ValidateCredentialCommandPDU(SecurityDomainPDU domain, BaseCredentialFormatPDU identity, byte[] validA) {
		super();

		if (domain == null) {
			throw new IllegalArgumentException("domain == null");
		}
		if (identity == null) {
			throw new IllegalArgumentException("identity == null");
		}
		// The length is fixed because the adapter reads exactly 40 bytes back with no length
		// prefix; a 39- or 41-byte array would not round-trip.
		if (validA == null || validA.length != 40) {
			throw new IllegalArgumentException("validA == null || validA.length != 40");
		}

		this.domain = domain;
		this.identity = identity;
		this.validA = validA;
	}

	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	public SecurityDomainPDU getDomain() {
		return domain;
	}

	public BaseCredentialFormatPDU getIdentity() {
		return identity;
	}

	public byte[] getValidA() {
		return validA;
	}

	@Override
	public int hashCode() {
		// The hash comes from the full serialized form, so it agrees with equals, which also
		// compares encodings.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public String toString() {
		return "ValidateCredentialCommandPDU [domain=" + domain + ", identity=" + identity + ", validA=" + ProtocolUtil.bytesToHexString(validA) + "]";
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (this == obj) {
			result = true;

		} else if (obj != null && obj instanceof ValidateCredentialCommandPDU) {
			ValidateCredentialCommandPDU other = (ValidateCredentialCommandPDU) obj;
			// Two commands are equal when their encodings match byte for byte, even if their
			// domain or credential objects are distinct instances.
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}

		return result;
	}

	public static ValidateCredentialCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ValidateCredentialCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<ValidateCredentialCommandPDU> {

		@Override
		public ValidateCredentialCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The opcode byte is consumed and checked here, so the reader must be positioned at
			// the start of the command.
			if (reader.nextByte() != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}

			SecurityDomainPDU domain = reader.nextPDU(SecurityDomainPDU.class);
			BaseCredentialFormatPDU identity = reader.nextPDU(BaseCredentialFormatPDU.class);
			// Read last, matching write order; nothing here records the domain or credential
			// lengths, so their own adapters must know where they end.
			byte[] validA = reader.nextBytes(40);

			return new ValidateCredentialCommandPDU(domain, identity, validA);
		}

		@Override
		public void write(PacketWriter writer, ValidateCredentialCommandPDU pdu) {
			writer.putByte(OPCODE);
			writer.putPDU(pdu.domain);
			writer.putPDU(pdu.identity);
			// No length is written for the value; the 40-byte constructor check is what lets read
			// know where it ends.
			writer.putBytes(pdu.validA);
		}
	}
}
