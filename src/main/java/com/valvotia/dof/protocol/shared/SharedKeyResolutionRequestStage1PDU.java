/*
 * Carries the first stage of a shared-key identity resolution request: the requester's security
 * node identifier and a 40-byte validA in the form built by SharedKeyCryptography.VALID_A. On the
 * wire it is the compressed 16-bit credential type 1, the stage byte 1, a compressed 24-bit body
 * length, and then a body of the node identifier followed by validA. Adapter.write serializes the
 * body first so it can emit the length ahead of it, while Adapter.read parses the body by its own
 * structure. Equality and hashing compare serialized bytes.
 */
package com.valvotia.dof.protocol.shared;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.IdentityResolutionPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;

import java.util.Arrays;

public class SharedKeyResolutionRequestStage1PDU extends IdentityResolutionPDU {

    public static final short CREDENTIAL_TYPE = 1;
    public static final short STAGE = 1;

    private SecurityNodeIdentifierPDU securityNodeIdentifier;
    /**
     * Expected to be 8 random bytes followed by a 32-byte HMAC-SHA256 tag, 40 bytes in all.
     */
    private byte[] validA;

    public SharedKeyResolutionRequestStage1PDU(SecurityNodeIdentifierPDU securityNodeIdentifier, byte[] validA) {
        if(securityNodeIdentifier == null)
            throw new IllegalArgumentException("securityNodeIdentifier == null");
        // Any other length is rejected, so a 39- or 41-byte array fails here before it can ever be
        // written.
        if (validA == null||validA.length!=40)
            throw new IllegalArgumentException("validA == null || validA.length != 40");

        this.securityNodeIdentifier = securityNodeIdentifier;
        this.validA = validA;
    }

    @Override
    public short getCredentialType() {
        return CREDENTIAL_TYPE;
    }

    @Override
    public short getStage() {
        return STAGE;
    }

    public SecurityNodeIdentifierPDU getSecurityNodeIdentifier() {
        return securityNodeIdentifier;
    }

    public byte[] getValidA() {
        return validA;
    }

    @Override
    public int hashCode() {
        // Serializes the PDU on each call, which rebuilds the body in a temporary writer.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public String toString() {
        return "SharedKeyResolutionRequestStage1PDU{" +
                "securityNodeIdentifier=" + securityNodeIdentifier +
                ", validA=" + BinaryUtil.bytesToHexString(validA) +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if(this == obj)
            result = true;
        else if(obj != null && obj instanceof SharedKeyResolutionRequestStage1PDU) {
            SharedKeyResolutionRequestStage1PDU other = (SharedKeyResolutionRequestStage1PDU) obj;
            result = Arrays.equals(this.toBytes(), other.toBytes());
        }

        return result;
    }

    public static SharedKeyResolutionRequestStage1PDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader  = new PacketReader(bytes);
        return reader.nextPDU(SharedKeyResolutionRequestStage1PDU.class);
    }

    public static class Adapter implements PDUAdapter<SharedKeyResolutionRequestStage1PDU> {

        @Override
        public SharedKeyResolutionRequestStage1PDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            {
                short credentialType = reader.nextCompressedUnsigned16Bit().getValue();
                if(credentialType != CREDENTIAL_TYPE)
                    throw new MalformedBinaryException("Invalid credential type.");
            }
            {
                // A signed read is enough here because the expected stage value 1 is positive.
                short stage = reader.nextByte();
                if(stage != STAGE)
                    throw new MalformedBinaryException("Invalid stage.");
            }
            {
                // length prefix is read but not checked
                reader.nextCompressedUnsigned24Bit();
            }

            SecurityNodeIdentifierPDU securityNodeIdentifier = reader.nextPDU(SecurityNodeIdentifierPDU.class);
            // The body ends with exactly 40 validA bytes after the identifier.
            byte[] validA = reader.nextBytes(40);

            return new SharedKeyResolutionRequestStage1PDU(securityNodeIdentifier, validA);

        }

        @Override
        public void write(PacketWriter writer, SharedKeyResolutionRequestStage1PDU pdu) {

            // The body goes to a separate writer first, because its length depends on the encoded
            // node identifier and must be written before it.
            PacketWriter tempWriter = new PacketWriter();
            tempWriter.putPDU(pdu.securityNodeIdentifier);
            tempWriter.putBytes(pdu.validA);
            byte[] data = tempWriter.getBytes();

            writer.putPDU(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE));
            writer.putByte(STAGE);
            // For example, an identifier that encodes to 10 bytes gives a length of 50.
            writer.putPDU(new CompressedUnsigned24BitPDU(data.length));
            writer.putBytes(data);
        }
    }
}
