/*
 * Pairs resolved credentials with the source ID assigned when they were validated; each getter
 * other than getSid and getResolvedCredentials delegates to the wrapped ResolvedCredentials.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.SourceID;

public class ValidatedCredentials
{
    private final ResolvedCredentials credentials;

    private final SourceID sid;

    public ValidatedCredentials(ResolvedCredentials credentials, SourceID sid)
    {
        this.credentials = credentials;
        this.sid = sid;
    }

    public ResolvedCredentials getResolvedCredentials()
    {
        return credentials;
    }

    public short getCredentialType()
    {
        return credentials.getCredentialType();
    }

    public DomainID getDomainID()
    {
        return credentials.getDomainID();
    }

    public AuthenticationID getIdentity()
    {
        return credentials.getIdentity();
    }

    public byte[] getSharedSecret()
    {
        return credentials.getSharedSecret();
    }

    public SourceID getSid()
    {
        return sid;
    }

    @Override
    public String toString()
    {
        // Renders as <type:domain;identity;sid>, with the credential type printed as a decimal
        // number.
        return String.format("<%d:%s;%s;%s>", credentials.getCredentialType()
            , credentials.getDomainID().toString(), credentials.getIdentity().toString()
            , sid.toString());
    }
}
