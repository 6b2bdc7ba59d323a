/*
 * Shared-key credential: a domain, an identity and a key of exactly 32 bytes. It can be built from
 * those values, from a SharedKeyPersistencePDU, or from the text form
 * "<type:domain;identity;key>", and it is written back to either the PDU bytes or that text.
 * Getters return copies of the key.
 */
package com.valvotia.dof.core.security.credentials;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.shared.SharedKeyPersistencePDU;

import java.util.Arrays;

public class KeyCredentials extends Credentials {
	public static final short TYPE = Credentials.KEY;

	private final DomainID domainID;
	private final AuthenticationID identity;
	private final byte[] key;

	/**
	 * Every create path and the string reader end here. Null fields are rejected, and so is any
	 * key length other than 32; a 16-byte key, for example, throws "key.length != 32". The array
	 * is stored as given.
	 */
	private KeyCredentials(final DomainID domainID, final AuthenticationID identity, final byte[] key) {
		if(domainID == null) {
			throw new IllegalArgumentException("domainID == null");
		} else if(identity == null) {
			throw new IllegalArgumentException("identity == null");
		} else if(key == null) {
			throw new IllegalArgumentException("key == null");
		} else if(key.length != 32) {
			throw new IllegalArgumentException("key.length != 32");
		}
		this.domainID = domainID;
		this.identity = identity;
		this.key = key;
	}

	/**
	 * getSharedKey and getPrivateStorage return the same bytes, each as its own copy.
	 */
	public byte[] getSharedKey() {
		return Arrays.copyOf(key, key.length);
	}

	@Override
	public short getType() {
		return TYPE;
	}

	@Override
	public DomainID getDomainID() {
		return domainID;
	}

	@Override
	public AuthenticationID getIdentity() {
		return identity;
	}

	@Override
	public byte[] getPrivateStorage() {
		return Arrays.copyOf(key, key.length);
	}

	@Override
	public String toString() {
		// Prints the type, domain and identity, for example "<1:" followed by the domain text, ';'
		// and the identity text. The key is left out.
		return String.format("<%d:%s;%s>", TYPE, domainID.toString(), identity.toString());
	}

	@Override
	public byte[] toBytes() {
		// Packs the domain, identity and key into the same PDU layout that
		// create(SharedKeyPersistencePDU) reads back.
		return new SharedKeyPersistencePDU(new SecurityDomainPDU(domainID.getPDU()),
				new SecurityNodeIdentifierPDU(identity.getPDU()),
				key).toBytes();
	}

	public static KeyCredentials create(final DomainID DOMAIN_ID, final AuthenticationID IDENTITY, final byte[] KEY) {
		return new KeyCredentials(DOMAIN_ID, IDENTITY, KEY);
	}

	public static KeyCredentials create(final SharedKeyPersistencePDU PDU) {
		// A key of the wrong length inside the PDU is rejected by the constructor, just as one
		// passed directly would be.
		return new KeyCredentials(DomainID.create(PDU.getSecurityDomain().getSecurityDomain()),
				AuthenticationID.create(PDU.getSecurityNodeIdentifier().getSecurityNodeIdentifier()),
				PDU.getkShared());
	}

	public static class StringAdapter implements FormatStringAdapter<KeyCredentials> {
		@Override
		public KeyCredentials read(final FormatStringReader reader) throws DOFIOException {
			// Expects '<', then a type number that casts to KEY, then ':'. Each failed check
			// throws MalformedStringException before any further text is read.
			if(reader.nextChar() != '<') {
				throw new MalformedStringException("Credentials must begin with <");
			} else if((short)reader.nextInt() != Credentials.KEY) {
				throw new MalformedStringException("Type is not KEY");
			} else if(reader.nextChar() != ':') {
				throw new MalformedStringException("Credentials must be deliminated by :");
			}
			final DomainID domainID = reader.nextObject(DomainID.class);
			if(reader.nextChar() != ';') {
				throw new MalformedStringException("Credentials must be deliminated by ;");
			}
			final AuthenticationID identity = reader.nextObject(AuthenticationID.class);
			if(reader.nextChar() != ';') {
				throw new MalformedStringException("Credentials must be deliminated by ;");
			}
			// A decoded key that is not 32 bytes is rejected by the constructor, not here.
			final byte[] key = reader.nextObject(byte[].class);
			return new KeyCredentials(domainID, identity, key);
		}

		@Override
		public void write(final FormatStringWriter writer, final KeyCredentials object) {
			// Writes '<', the KEY code, ':', the domain, ';', the identity, ';', the key and '>'.
			// The first parts follow the same order that read parses.
			writer.putChar('<').putInt(Credentials.KEY).putChar(':').putObject(object.domainID).putChar(';').putObject(object.identity).putChar(';').putObject(object.key).putChar('>');
		}
	}
}
