/*
 * Carries a resolved credential's type code, domain, authentication identity and shared secret
 * bytes. The getter returns the same byte array that was passed in, so changes through either
 * reference are shared.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;

public class ResolvedCredentials {

	private final short credentialType;
	private final DomainID domainID;
	private final AuthenticationID identity;
	private final byte[] sharedSecret;

	public ResolvedCredentials(short credentialType, DomainID domainID, AuthenticationID identity, byte[] sharedSecret) {
		this.credentialType = credentialType;
		this.domainID = domainID;
		this.identity = identity;
		this.sharedSecret = sharedSecret;
	}

	public short getCredentialType() {
		return credentialType;
	}

	public DomainID getDomainID() {
		return domainID;
	}

	public AuthenticationID getIdentity() {
		return identity;
	}

	public byte[] getSharedSecret() {
		return sharedSecret;
	}

}
