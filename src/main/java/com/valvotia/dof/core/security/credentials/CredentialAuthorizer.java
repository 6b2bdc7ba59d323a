package com.valvotia.dof.core.security.credentials;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialCommand;

/**
 * Resolves credentials for an identity in a domain; failures are reported as
 * AuthenticationException.
 */
public interface CredentialAuthorizer {
	/**
	 * @param command
	 * @param domainID
	 * @param identityID
	 * @param data
	 * @return
	 * @throws AuthenticationException if there was an error during the authentication
	 */
	public ResolveStage resolve(final TRPResolveCredentialCommand command, final DomainID domainID, final byte[] identityID, final byte[] data) throws AuthenticationException;
	/**
	 * Returns the shared secret held for the given identity.
	 */
	public byte[] getSharedSecret(final byte[] identityID);
}
