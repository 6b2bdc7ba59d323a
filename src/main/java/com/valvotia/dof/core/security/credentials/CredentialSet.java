/*
 * Holds secret material keyed by short credential type codes, such as Credentials.KEY and
 * PASSWORD. A Builder collects entries, and build() hands them to the map constructor, which
 * rejects null values and copies the map. Stored arrays are returned only as copies. equals and
 * hashCode compare the contents of the arrays, not their identity, so two sets built the same way
 * are equal. toString shows only the type codes.
 */
package com.valvotia.dof.core.security.credentials;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.srp.SRPCryptography;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CredentialSet {
	private final Map<Short, byte[]> privateStorage;

	public CredentialSet() {
		this.privateStorage = new HashMap<Short, byte[]>();
	}

	/**
	 * The whole map is checked first, so a single null value rejects the set. Because values can
	 * never be null, equals can treat a null lookup as a missing key.
	 */
	public CredentialSet(final Map<Short, byte[]> PRIVATE_STORAGE) {
		if(PRIVATE_STORAGE == null) {
			throw new IllegalArgumentException("privateStorage == null");
		}
		for(final Short ID : PRIVATE_STORAGE.keySet()) {
			if(PRIVATE_STORAGE.get(ID) == null) {
				throw new IllegalArgumentException("Value of " + ID + " is null");
			}
		}
		this.privateStorage = new HashMap<Short, byte[]>(PRIVATE_STORAGE);
	}

	/**
	 * Checks if this credential set is empty.
	 */
	public boolean isEmpty() {
		return privateStorage.isEmpty();
	}

	/**
	 * Checks if the given credential type exists.
	 * @param credentialType
	 * @return true if the given credential exists
	 */
	public boolean exists(final short credentialType) {
		return privateStorage.containsKey(credentialType);
	}

	public Set<Short> getCredentialTypes() {
		return new HashSet<Short>(privateStorage.keySet());
	}

	public byte[] getPrivateStorage(final short credentialType) {
		// An absent type gives null. A present type always gives a fresh copy, which may be empty
		// for types added with addCredentialType, so callers cannot change the stored bytes.
		if(!privateStorage.containsKey(credentialType)) {
			return null;
		}
		final byte[] PS = privateStorage.get(credentialType);
		final byte[] ps = new byte[PS.length];
		System.arraycopy(PS, 0, ps, 0, PS.length);
		return ps;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		int storageHash = 0;
		for(final Map.Entry<Short, byte[]> E : privateStorage.entrySet()) {
			// Each entry contributes its key hash XOR the hash of its array's contents. The sum
			// does not depend on iteration order, which keeps it consistent with equals. The
			// result is 31 + storageHash, so an empty set hashes to 31.
			storageHash += E.getKey().hashCode() ^ Arrays.hashCode(E.getValue());
		}
		result = prime * result + storageHash;
		return result;
	}

	@Override
	public boolean equals(final Object OBJ) {
		if(this == OBJ) {
			return true;
		} else if(OBJ == null) {
			return false;
		} else if(getClass() == OBJ.getClass()) {
			final CredentialSet CS = (CredentialSet)OBJ;
			// With equal sizes, it is enough that every key of this set maps to equal bytes in the
			// other. A key missing there gives null, and Arrays.equals of a non-null array and
			// null is false.
			if(privateStorage.size() != CS.privateStorage.size()) {
				return false;
			}
			for(final short CREDENTIAL : privateStorage.keySet()) {
				final byte[] a = privateStorage.get(CREDENTIAL);
				final byte[] b = CS.privateStorage.get(CREDENTIAL);
				if(!Arrays.equals(a, b)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CredentialSet [");
		boolean isFirst = true;
		for(final Map.Entry<Short, byte[]> E : privateStorage.entrySet()) {
			if(isFirst) {
				isFirst = false;
			} else {
				sb.append(", ");
			}
			sb.append(E.getKey());
		}
		sb.append("]");
		return sb.toString();
	}

	public static class Builder {
		private final Map<Short, byte[]> privateStorage;

		public Builder() {
			privateStorage = new HashMap<Short, byte[]>();
		}

		public Builder(final CredentialSet CREDENTIAL_SET) {
			// The map copy shares array references with the set. Builder methods only put new
			// entries and never write into existing arrays, so the source set is unaffected.
			privateStorage = new HashMap<Short, byte[]>(CREDENTIAL_SET.privateStorage);
		}

		public Builder addCredentialType(final short credentialType) {
			// Marks the type as present with an empty array as its material, so exists() reports
			// it while getPrivateStorage returns zero bytes.
			privateStorage.put(credentialType, new byte[0]);
			return this;
		}

		public Builder addCredential(final short credentialType, final byte[] INFO) {
			privateStorage.put(credentialType, Arrays.copyOf(INFO, INFO.length));
			return this;
		}

		public Builder removeCredentials(final short CREDENTIALS) {
			// Removing a type that is absent changes nothing.
			privateStorage.remove(Short.valueOf(CREDENTIALS));
			return this;
		}

		public Builder setKey(final byte[] DATA) {
			final byte[] ps = Arrays.copyOf(DATA, DATA.length);
			privateStorage.put(Credentials.KEY, ps);
			return this;
		}

		public Builder setPassword(final AuthenticationID ID, final String PASSWORD) {
			// Derives values from the identity bytes and the ASCII password through
			// SRPCryptography's partial_x, s, x and v. It stores s, v and 32 random bytes,
			// concatenated in that order, under PASSWORD, replacing any earlier entry.
			final byte[] partialX = SRPCryptography.partial_x(ID.toBytes(), BinaryUtil.asciiStringToBytes(PASSWORD));
			final byte[] s = SRPCryptography.s();
			final byte[] x = SRPCryptography.x(s, partialX);
			final byte[] v = SRPCryptography.v(SRPCryptography.g, x, SRPCryptography.N);
			final byte[] kShared = Cryptography.random(32);
			final byte[] ps = Cryptography.concat(s, v, kShared);
			privateStorage.put(Credentials.PASSWORD, ps);
			return this;
		}

		public Builder setSRPPartialX(final byte[] partialX) {
			// Follows the same steps as setPassword, but starts from a partial x the caller has
			// already computed, so no password or identity is needed here.
			final byte[] s = SRPCryptography.s();
			final byte[] x = SRPCryptography.x(s, partialX);
			final byte[] v = SRPCryptography.v(SRPCryptography.g, x, SRPCryptography.N);
			final byte[] kShared = Cryptography.random(32);
			final byte[] ps = Cryptography.concat(s, v, kShared);
			privateStorage.put(Credentials.PASSWORD, ps);
			return this;
		}

		public Builder setSRPPrivateStorage(final byte[] PRIVATE_STORAGE) {
			privateStorage.put(Credentials.PASSWORD, PRIVATE_STORAGE);
			return this;
		}

		public CredentialSet build() {
			// Because the constructor copies the map, later builder calls do not change a set that
			// was already built. A null passed to setSRPPrivateStorage surfaces here as an
			// IllegalArgumentException.
			return new CredentialSet(privateStorage);
		}
	}
}
