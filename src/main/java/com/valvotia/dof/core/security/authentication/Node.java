/*
 * Common view of a security node that gives its kind, identifier, credentials and enabled state;
 * secure group and related domain nodes implement it.
 */
package com.valvotia.dof.core.security.authentication;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.security.credentials.CredentialSet;

public interface Node
{
	public abstract NodeType getNodeType();
	
	public abstract AuthenticationID getNodeID();
	
	public abstract CredentialSet getCredentials();
	
	public abstract boolean isEnabled();
}
