/*
 * Holds a shared-key identity in its stored form: a security domain, a security node identifier
 * and a 32-byte shared key. The wire form is the compressed 16-bit credential type 1, one stage
 * byte 0xFF, the domain PDU, the node identifier PDU and the raw 32 key bytes. Adapter.write and
 * Adapter.read keep that same order. Equality and hashing compare serialized bytes, so two
 * instances match when they encode identically.
 */
package com.valvotia.dof.protocol.shared;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.IdentityPersistencePDU;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class SharedKeyPersistencePDU extends IdentityPersistencePDU {

    public static final short CREDENTIAL_TYPE = 1;
    /**
     * 0xFF marks the stored form, while the stage-1 resolution PDUs use 1 in the same position.
     */
    public static final int STAGE = 0xFF;

    private final SecurityDomainPDU securityDomain;
    private final SecurityNodeIdentifierPDU securityNodeIdentifier;
    /**
     * The caller's array is kept by reference, and getkShared returns that same array.
     */
    private final byte[] kShared;

    public SharedKeyPersistencePDU(SecurityDomainPDU securityDomain, SecurityNodeIdentifierPDU securityNodeIdentifier, byte[] kShared) {
        if(securityDomain == null)
            throw new IllegalArgumentException("securityDomain == null");
        if(securityNodeIdentifier == null)
            throw new IllegalArgumentException("securityNodeIdentifier == null");
        // The key must be exactly 32 bytes, which matches the fixed-length read in Adapter.read.
        if(kShared == null || kShared.length != 32)
            throw new IllegalArgumentException("kShared == null || kShared.length != 32");

        this.securityDomain = securityDomain;
        this.securityNodeIdentifier = securityNodeIdentifier;
        this.kShared = kShared;
    }

    @Override
    public short getCredentialType() {
        return CREDENTIAL_TYPE;
    }

    /**
     * This is static rather than an override, so it reports the constant without needing an
     * instance.
     */
    public static int getStage() {
        return STAGE;
    }

    public SecurityDomainPDU getSecurityDomain() {
        return securityDomain;
    }

    public SecurityNodeIdentifierPDU getSecurityNodeIdentifier() {
        return securityNodeIdentifier;
    }

    public byte[] getkShared() {
        return kShared;
    }

    @Override
    public int hashCode() {
        // Serializes the whole PDU on every call, key bytes included, so equal instances hash
        // alike.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if(this == obj)
            result = true;
        else if(obj != null && obj instanceof SharedKeyPersistencePDU) {
            SharedKeyPersistencePDU other = (SharedKeyPersistencePDU) obj;
            result = Arrays.equals(this.toBytes(), other.toBytes());
        }

        return result;
    }

    public static SharedKeyPersistencePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader  = new PacketReader(bytes);
        return reader.nextPDU(SharedKeyPersistencePDU.class);
    }

    public static class Adapter implements PDUAdapter<SharedKeyPersistencePDU> {

        @Override
        public SharedKeyPersistencePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            {
                int credentialType = reader.nextCompressedUnsigned16Bit().getValue();
                if(credentialType != CREDENTIAL_TYPE)
                    throw new MalformedBinaryException("Invalid credential type.");
            }

            {
                // The byte is read as unsigned so that 0xFF compares equal to 255; a signed read
                // would yield -1 and fail the check.
                int stage = reader.nextUnsignedByte();
                if(stage != STAGE)
                    throw new MalformedBinaryException("Invalid stage");
            }

            SecurityDomainPDU securityDomain = reader.nextPDU(SecurityDomainPDU.class);
            SecurityNodeIdentifierPDU securityNodeIdentifier = reader.nextPDU(SecurityNodeIdentifierPDU.class);
            // The key has no length prefix, so exactly 32 bytes are taken.
            byte[] kShared = reader.nextBytes(32);

            // Passing the decoded values through the constructor applies its null and length
            // checks to them.
            return new SharedKeyPersistencePDU(securityDomain, securityNodeIdentifier, kShared);
        }

        @Override
        public void write(PacketWriter writer, SharedKeyPersistencePDU pdu) {
            // The field order must mirror Adapter.read, which has no length or tags to find the
            // fields by.
            writer.putPDU(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE));
            writer.putByte(STAGE);
            writer.putPDU(pdu.securityDomain);
            writer.putPDU(pdu.securityNodeIdentifier);
            writer.putBytes(pdu.kShared);
        }
    }

}
