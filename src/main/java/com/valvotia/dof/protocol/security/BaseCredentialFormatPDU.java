/*
 * Carries the base form of a credential: a credential type followed by a security node identifier.
 * Its Adapter reads and writes the compressed type, then a single stage byte that must be zero,
 * then the identifier PDU. Equality and hashing compare the encoded bytes from toBytes rather than
 * the two fields directly.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class BaseCredentialFormatPDU extends ProtocolDataUnit
{
    private final CompressedUnsigned16BitPDU credentialType;
    private final SecurityNodeIdentifierPDU securityNodeIdentifier;

    /**
     * Both parts are required because the Adapter writes each one without a null check.
     */
    public BaseCredentialFormatPDU(CompressedUnsigned16BitPDU credentialType,
        SecurityNodeIdentifierPDU securityNodeIdentifier)
    {
        if (credentialType == null)
            throw new IllegalArgumentException("credentialType == null");
        if (securityNodeIdentifier == null)
            throw new IllegalArgumentException("securityNodeIdentifier == null");

        this.credentialType = credentialType;
        this.securityNodeIdentifier = securityNodeIdentifier;
    }

    public CompressedUnsigned16BitPDU getCredentialType()
    {
        return this.credentialType;
    }

    public SecurityNodeIdentifierPDU getSecurityNodeIdentifier()
    {
        return this.securityNodeIdentifier;
    }

    @Override
    public int hashCode()
    {
        // Uses the encoded bytes so that it stays consistent with equals.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public String toString()
    {
        return "BaseCredentialFormatPDU [credentialType=" + this.credentialType +
            ", securityNodeIdentifier=" + this.securityNodeIdentifier + "]";
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean ret;
        
        if (this == obj)
        {
            ret = true;
        } else if (obj != null && obj instanceof BaseCredentialFormatPDU)
        {
            BaseCredentialFormatPDU other = (BaseCredentialFormatPDU) obj;
            
            ret = Arrays.equals(this.toBytes(), other.toBytes());
        } else
        {
            ret = false;
        }
        
        return ret;
    }

    public static class Adapter implements PDUAdapter<BaseCredentialFormatPDU>
    {
        @Override
        public BaseCredentialFormatPDU read(PacketReader reader, PDUContext context)
            throws DOFIOException
        {
            final CompressedUnsigned16BitPDU credentialType = reader.nextCompressedUnsigned16Bit();
            
            // Consumes the stage byte that sits between the type and the identifier. Any value
            // other than 0 makes the whole credential malformed instead of being skipped.
            if (reader.nextByte() != (byte) 0)
                throw new MalformedBinaryException("stage != 0");
            
            final SecurityNodeIdentifierPDU securityNodeIdentifier = reader.nextPDU(SecurityNodeIdentifierPDU.class);
            
            return new BaseCredentialFormatPDU(credentialType, securityNodeIdentifier);
        }

        @Override
        public void write(PacketWriter writer, BaseCredentialFormatPDU obj)
        {
            writer.putPDU(obj.credentialType);
            // Writes the fixed stage 0 that read insists on, so the stage check in read accepts
            // what write produces.
            writer.putByte((byte) 0);
            writer.putPDU(obj.securityNodeIdentifier);
        }
    }
}
