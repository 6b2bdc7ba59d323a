/*
 * Base type for a credential that names a domain, an identity and secret material, with KEY and
 * PASSWORD as the only type codes handled. The static create methods decode a file, a format
 * string or raw bytes. The byte path reads an IdentityPersistencePDU and dispatches on its
 * credential type to KeyCredentials or PasswordCredentials. The string adapter can only read;
 * writing a base credential is refused.
 */
package com.valvotia.dof.core.security.credentials;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.security.IdentityPersistencePDU;
import com.valvotia.dof.protocol.shared.SharedKeyPersistencePDU;
import com.valvotia.dof.protocol.srp.SRPPersistencePDU;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class Credentials {
	/**
	 * These codes are used both as CredentialSet keys and as the credential types matched when
	 * decoding bytes and strings.
	 */
	public static final short KEY = 0x1;
	public static final short PASSWORD = 0x2;

	public abstract short getType();

	/**
	 * Gets the domain ID for which these credentials apply to.
	 * @return the domain ID
	 */
	public abstract DomainID getDomainID();

	/**
	 * Gets the identity that these credentials can produce.
	 * @return identity
	 */
	public abstract AuthenticationID getIdentity();

	/**
	 * Gets secret material used by the authentication scheme. Do not share or modify this material.
	 * @return secret material used for authentication
	 */
	public abstract byte[] getPrivateStorage();

	public abstract byte[] toBytes();

	/**
	 * Reads the whole file into memory and decodes it as bytes. Any IOException becomes an
	 * IllegalArgumentException, and an error while closing is ignored.
	 */
	public static Credentials create(final File FILE) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(FILE, "r");
			final byte[] bytes = new byte[(int)raf.length()];
			raf.readFully(bytes);
			return create(bytes);
		} catch(final IOException ex) {
			throw new IllegalArgumentException(ex);
		} finally {
			if(raf != null) {
				try {
					raf.close();
				} catch(final IOException ex) {
				}
			}
		}
	}

	public static Credentials create(final String STRING) {
		if(STRING == null) {
			throw new IllegalArgumentException("string == null");
		}
		return new FormatStringReader(STRING).nextObject(Credentials.class);
	}

	public static Credentials create(final byte[] BYTES) {
		final IdentityPersistencePDU PDU = new PacketReader(BYTES).nextPDU(IdentityPersistencePDU.class);
		final Credentials CREDENTIALS;
		// The credential type decides the cast. Any other type code ends in
		// UnsupportedOperationException rather than returning null.
		if(PDU.getCredentialType() == KEY) {
			CREDENTIALS = KeyCredentials.create((SharedKeyPersistencePDU)PDU);
		} else if(PDU.getCredentialType() == PASSWORD) {
			CREDENTIALS = PasswordCredentials.create((SRPPersistencePDU)PDU);
		} else {
			throw new UnsupportedOperationException("Type not implemented");
		}
		return CREDENTIALS;
	}

	public static class StringAdapter implements FormatStringAdapter<Credentials> {
		@Override
		public Credentials read(final FormatStringReader reader) throws DOFIOException {
			final Credentials CREDENTIALS;
			// The type number is read first to choose the subclass, and that subclass's reader
			// then parses the credential text itself.
			final int type = reader.peekType();
			switch(type) {
			case Credentials.KEY:
				CREDENTIALS = reader.nextObject(KeyCredentials.class);
				break;
			case Credentials.PASSWORD:
				CREDENTIALS = reader.nextObject(PasswordCredentials.class);
				break;
			default:
				throw new MalformedStringException("Unsupported credential type: " + type);
			}
			return CREDENTIALS;
		}

		@Override
		public void write(final FormatStringWriter writer, final Credentials object) {
			// Only the concrete credential classes can be written. KeyCredentials, for example,
			// writes its own text form.
			throw new UnsupportedOperationException("Credentials cannot be written directly");
		}
	}
}
