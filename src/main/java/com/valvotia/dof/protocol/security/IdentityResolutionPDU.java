/*
 * Decodes identity resolution messages by peeking at the credential type and the stage byte after
 * it, then handing the whole read to one concrete subtype. Commands map to request PDUs and other
 * contexts map to response PDUs. Shared-key types decode as stage 1 whatever the stage byte holds.
 * SRP types choose stage 1 or stage 2 by that byte and reject any other stage. Unknown credential
 * types fall through both switches to a single MalformedBinaryException.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.shared.SharedKeyResolutionRequestStage1PDU;
import com.valvotia.dof.protocol.shared.SharedKeyResolutionResponseStage1PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionRequestStage1PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionRequestStage2PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionResponseStage1PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionResponseStage2PDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public abstract class IdentityResolutionPDU extends ProtocolDataUnit
{
    /**
     * @return The numerical identifier of this credential type
     */
    public abstract short getCredentialType();
    
    public abstract short getStage();
    
    public static class Adapter implements PDUAdapter<IdentityResolutionPDU>
    {
        @Override
        public IdentityResolutionPDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            // Both values are peeked, not consumed, so the chosen subtype's adapter reads the type
            // and stage again from the start.
            final CompressedUnsigned16BitPDU credentialType = reader.peekCompressedUnsigned16Bit();
            // the stage byte follows the credential type
            final short stage = (short) reader.peekByte(credentialType.getLength());
            // The same credential type value means a request in a command and a response
            // otherwise, so the context decides which family of subtypes is built.
            if (context.isCommand())
            {
                switch (credentialType.getValue())
                {
                    case SharedKeyResolutionRequestStage1PDU.CREDENTIAL_TYPE:
                        return reader.nextPDU(SharedKeyResolutionRequestStage1PDU.class);
                    case SRPResolutionRequestStage1PDU.CREDENTIAL_TYPE:
                        // Checks stage 2 before stage 1; an SRP message with any other stage is
                        // reported as malformed, not as an unknown type.
                        if (stage == SRPResolutionRequestStage2PDU.STAGE)
                            return reader.nextPDU(SRPResolutionRequestStage2PDU.class);
                        else if (stage == SRPResolutionRequestStage1PDU.STAGE)
                            return reader.nextPDU(SRPResolutionRequestStage1PDU.class);
                        else
                            throw new MalformedBinaryException("Illegal stage " + stage + " for credential type " + credentialType.getValue());
                    // Breaking out of the switch leads to the unknown-type exception after the
                    // if-else.
                    default:
                        break;
                }
                
            } else
            {
                switch (credentialType.getValue())
                {
                    case SharedKeyResolutionResponseStage1PDU.CREDENTIAL_TYPE:
                        return reader.nextPDU(SharedKeyResolutionResponseStage1PDU.class);
                    case SRPResolutionResponseStage1PDU.CREDENTIAL_TYPE:
                        if (stage == SRPResolutionResponseStage2PDU.STAGE)
                            return reader.nextPDU(SRPResolutionResponseStage2PDU.class);
                        else if (stage == SRPResolutionResponseStage1PDU.STAGE)
                            return reader.nextPDU(SRPResolutionResponseStage1PDU.class);
                        else
                            throw new MalformedBinaryException("Illegal stage " + stage + " for credential type " + credentialType.getValue());
                    default:
                        break;
                }
            }
            
            throw new MalformedBinaryException("Unknown credential type");
        }
        
        @Override
        public void write(PacketWriter writer, IdentityResolutionPDU obj)
        {
            // Like the persistence base, this type only dispatches on read, and each concrete
            // subtype writes itself.
            throw new UnsupportedOperationException("IdentityResolution cannot be serialized directly.");
        }
    }
}
