/*
 * Decodes identity persistence data by looking at the credential type and handing the read to the
 * matching subtype's adapter. Only the shared-key persistence type is recognised; any other value
 * is rejected as malformed.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.shared.SharedKeyPersistencePDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public abstract class IdentityPersistencePDU extends ProtocolDataUnit
{
    /**
     * @return The numerical identifier of this credential type
     */
    public abstract short getCredentialType();
    
    public static class Adapter implements PDUAdapter<IdentityPersistencePDU>
    {
        @Override
        public IdentityPersistencePDU read(PacketReader reader, PDUContext context) throws DOFIOException
        {
            // Peeks rather than reads, so the subtype adapter sees the credential type again as
            // its own first field.
            final CompressedUnsigned16BitPDU credentialType = reader.peekCompressedUnsigned16Bit();
            switch (credentialType.getValue())
            {
                case SharedKeyPersistencePDU.CREDENTIAL_TYPE:
                    return reader.nextPDU(SharedKeyPersistencePDU.class);
                default:
                    throw new MalformedBinaryException("Unknown credential type");
            }
        }
        
        @Override
        public void write(PacketWriter writer, IdentityPersistencePDU obj)
        {
            // This base only dispatches on read; writing has to go through the concrete subtype's
            // own adapter.
            throw new UnsupportedOperationException("IdentityPersistence cannot be serialized directly.");
        }
    }
}
