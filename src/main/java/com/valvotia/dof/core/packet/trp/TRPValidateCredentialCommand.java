/*
 * Holds the inputs of a TRP validate-credential command (cipher, domain, credential type, node ID
 * and VALID_a) and builds the wire PDU from them. The constructor checks only the domain. The
 * other values are stored as given, including a reference to the caller's validA array.
 * getMessageA re-reads the leading random bytes of validA, and the response check in
 * TRPValidateCredentialResponse uses them together with the domain bytes. Equality and hashing go
 * through toBytes, so two commands match when their serialized bytes are identical.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.BaseCredentialFormatPDU;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.shared.SharedKeyCryptography;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.trp.ValidateCredentialCommandPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class TRPValidateCredentialCommand extends TRPCommandApplication {
	private final CipherAlgorithm cipher;
	private final DomainID domainID;
	private final short credentialType;
	private final AuthenticationID nodeID;
	private final byte[] validA;

	/**
	 * Constructor
	 * @param cipher cipher algorithm
	 * @param domainID domain id
	 * @param credentialType credential type
	 * @param nodeID home node id
	 * @param validA VALID_a
	 */
	public TRPValidateCredentialCommand(CipherAlgorithm cipher, DomainID domainID, short credentialType, AuthenticationID nodeID, byte[] validA) {
		// A specific domain is required. Null and broadcast domains are both rejected before any
		// field is set, because getPDU and the response check call methods on domainID.
		if (domainID == null) {
			throw new IllegalArgumentException("domainID == null");
		}
		if (domainID.isBroadcast()) {
			throw new IllegalArgumentException("domainID.isBroadcast()");
		}

		this.cipher = cipher;
		this.domainID = domainID;
		this.credentialType = credentialType;
		this.nodeID = nodeID;
		this.validA = validA;
	}

	@Override
	public CipherAlgorithm getCipher() {
		return this.cipher;
	}

	/**
	 * Method to get MSG_a from VALID_a
	 * @return MSG_a
	 */
	public byte[] getMessageA() {
		// MSG_a is the first SharedKeyCryptography.RND_LENGTH bytes of VALID_a, and any later
		// bytes are ignored here. A new reader is made on each call, so every call reads from the
		// start.
		PacketReader reader = new PacketReader(this.validA);
		return reader.nextBytes(SharedKeyCryptography.RND_LENGTH);
	}

	public short getCredentialType() {
		return this.credentialType;
	}

	public AuthenticationID getNodeID() {
		return this.nodeID;
	}

	public byte[] getValidA() {
		return this.validA;
	}

	@Override
	public DomainID getDomainID() {
		return this.domainID;
	}

	@Override
	public int getOpcode() {
		return Opcodes.TRP_VALIDATE_CREDENTIAL;
	}

	@Override
	public Permission getRequiredCommandPermission() {
		return null;
	}

	@Override
	public Permission getRequiredResponsePermission() {
		return null;
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		// Nests the app id, then the domain, then the credential format (type plus node
		// identifier), then the raw VALID_a bytes. The cipher is not part of this PDU.
		return new TRPApplicationFormatPDU(
			new CompressedUnsigned16BitPDU(this.getAppid()),
			new ValidateCredentialCommandPDU(
				new SecurityDomainPDU(this.domainID.getPDU()),
				new BaseCredentialFormatPDU(
					new CompressedUnsigned16BitPDU(this.credentialType),
					new SecurityNodeIdentifierPDU(this.nodeID.getPDU())
				),
				this.validA
			)
		);
	}

	@Override
	public int hashCode() {
		// Hashes the same serialized bytes that equals compares, so equal commands always give
		// equal hash codes.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof TRPValidateCredentialCommand) {
			TRPValidateCredentialCommand other = (TRPValidateCredentialCommand)obj;

			// Compares the full serialized form rather than individual fields, so any field that
			// reaches toBytes affects equality.
			result = Arrays.equals(toBytes(), other.toBytes());
		}

		return result;
	}

	@Override
	public String toString() {
		return "TRPValidateCredentialCommand [" +
			"cipher=" + this.cipher +
			", domainID=" + this.domainID +
			", credentialType=" + this.credentialType +
			", nodeID=" + this.nodeID +
			", validA=" + BinaryUtil.bytesToHexString(this.validA) +
		"]";
	}
}
