/*
 * Holds an authentication response block: a granted duration, a session security scope, and two
 * permission validations, one for the initiator and one for the responder. The nested Adapter
 * decodes and encodes these fields in a fixed order. First comes one unsigned byte holding the
 * duration in units of 8, then the scope, then the initiator validation, then the responder
 * validation. Equality and hashing compare the encoded bytes from toBytes, so two instances that
 * encode the same way are equal even if their stored durations differ.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

public class AuthenticationResponseBlockPDU extends ProtocolDataUnit
{
    /**
     * Duration as given to the constructor or as decoded. A decoded value is always a multiple of
     * 8 from 0 to 2040, but a constructed one need not be.
     */
    private final int grantedDuration;
    private final SecurityScopePDU sessionSecurityScope;
    private final PermissionValidationPDU initiatorValidation;
    private final PermissionValidationPDU responderValidation;
    
    /**
     * All three nested PDUs must be non-null because the Adapter writes each one without a check;
     * the duration itself is not range-checked.
     */
    public AuthenticationResponseBlockPDU(int duration, SecurityScopePDU sessionSecurityScope,
        PermissionValidationPDU initiatorValidation, PermissionValidationPDU responderValidation)
    {
        if (sessionSecurityScope == null)
            throw new IllegalArgumentException("sessionSecurityScope == null");
        if (initiatorValidation == null)
            throw new IllegalArgumentException("initiatorValidation == null");
        if (responderValidation == null)
            throw new IllegalArgumentException("responderValidation == null");

        this.grantedDuration = duration;
        this.sessionSecurityScope = sessionSecurityScope;
        this.initiatorValidation = initiatorValidation;
        this.responderValidation = responderValidation;
    }
    
    public int getGrantedDuration()
    {
        return this.grantedDuration;
    }

    /**
     * Returns the duration in its wire form; for example, 100 gives 12 because integer division
     * drops the remainder of 4.
     */
    public int getGrantedDurationField()
    {
        return this.getDurationField();
    }

    public SecurityScopePDU getSessionSecurityScope()
    {
        return this.sessionSecurityScope;
    }

    public PermissionValidationPDU getInitiatorValidation()
    {
        return this.initiatorValidation;
    }

    public PermissionValidationPDU getResponderValidation()
    {
        return this.responderValidation;
    }

    // The duration is carried on the wire in units of 8.
    private int getDurationField()
    {
        return this.grantedDuration / 8;
    }

    @Override
    public int hashCode()
    {
        // Hashes the encoded bytes to stay consistent with equals, so durations of 100 and 96 hash
        // the same once both encode to the field value 12.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean ret;
        
        if (this == obj)
        {
            ret = true;
        } else if (obj != null && obj instanceof AuthenticationResponseBlockPDU)
        {
            AuthenticationResponseBlockPDU other = (AuthenticationResponseBlockPDU) obj;
            
            ret = Arrays.equals(this.toBytes(), other.toBytes());
        } else
        {
            ret = false;
        }
        
        return ret;
    }

    @Override
    public String toString()
    {
        return "AuthenticationResponseBlockPDU{" +
            "grantedDuration=" + grantedDuration +
            ", sessionSecurityScope=" + sessionSecurityScope +
            ", initiatorValidation=" + initiatorValidation +
            ", responderValidation=" + responderValidation +
            '}';
    }

    public static AuthenticationResponseBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException
    {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(AuthenticationResponseBlockPDU.class);
    }

    public static class Adapter implements PDUAdapter<AuthenticationResponseBlockPDU>
    {
        @Override
        public AuthenticationResponseBlockPDU read(PacketReader reader, PDUContext context)
            throws DOFIOException
        {
            // Scales the single byte back up, so a field of 12 decodes to 96; any remainder
            // dropped on write is not recovered.
            final int duration = reader.nextUnsignedByte() * 8;
            final SecurityScopePDU sessionSecurityScope = reader.nextPDU(SecurityScopePDU.class);
            final PermissionValidationPDU initiatorValidation = reader.nextPDU(PermissionValidationPDU.class);
            final PermissionValidationPDU responderValidation = reader.nextPDU(PermissionValidationPDU.class);
            
            return new AuthenticationResponseBlockPDU(duration, sessionSecurityScope, initiatorValidation, responderValidation);
        }

        @Override
        public void write(PacketWriter writer, AuthenticationResponseBlockPDU obj)
        {
            writer.putByte(obj.getDurationField());
            writer.putPDU(obj.sessionSecurityScope);
            writer.putPDU(obj.initiatorValidation);
            writer.putPDU(obj.responderValidation);
        }
    }   
}
