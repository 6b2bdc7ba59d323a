/*
 * Defines the shared-key credential format: a base credential whose type is fixed at 1, plus a
 * security node identifier held by the base class. fromBytes asks a PacketReader for this class
 * from raw bytes, and the nested Adapter supplies the read and write steps. Reading first decodes
 * a generic base credential, so the type check runs only after the whole base form has been
 * parsed.
 */
package com.valvotia.dof.protocol.shared;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.BaseCredentialFormatPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public class SharedKeyIdentificationPDU extends BaseCredentialFormatPDU {

    public static final short CREDENTIAL_TYPE = 1;

    public SharedKeyIdentificationPDU(SecurityNodeIdentifierPDU securityNodeIdentifier) {
        super(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE), securityNodeIdentifier);
    }

    public static SharedKeyIdentificationPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SharedKeyIdentificationPDU.class);
    }

    public static class Adapter implements PDUAdapter<SharedKeyIdentificationPDU> {

        @Override
        public SharedKeyIdentificationPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            BaseCredentialFormatPDU base = reader.nextPDU(BaseCredentialFormatPDU.class);
            // Any credential type other than 1 means the bytes belong to another credential
            // format, so they are rejected.
            if(base.getCredentialType().getValue() != CREDENTIAL_TYPE)
                throw new MalformedBinaryException("Invalid Credential Type");
            // Only the node identifier is carried over, because the constructor sets the type back
            // to 1.
            return new SharedKeyIdentificationPDU(base.getSecurityNodeIdentifier());
        }

        @Override
        public void write(PacketWriter writer, SharedKeyIdentificationPDU pdu) {
            writer.putPDU(pdu);
        }
    }

}
