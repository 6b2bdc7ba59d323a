/*
 * Carries the first-stage response of a shared-key identity resolution, which is a single 40-byte
 * validB. The wire form is the compressed 16-bit credential type 1, the stage byte 1, a compressed
 * 24-bit length that is always 40, and then the 40 validB bytes. Unlike the stage-1 request,
 * reading checks the length prefix and refuses anything but 40. Equality and hashing compare
 * serialized bytes.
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
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;

import java.util.Arrays;

public class SharedKeyResolutionResponseStage1PDU extends IdentityResolutionPDU {

    public static final short CREDENTIAL_TYPE = 1;
    public static final short STAGE = 1;

    /**
     * Sized for VALID_B without a sid: 8 bytes of msgB plus a 32-byte tag. A non-empty sid would
     * make it longer and fail the constructor check.
     */
    private final byte[] validB;

    public SharedKeyResolutionResponseStage1PDU(byte[] validB) {
        if (validB == null||validB.length!=40)
            throw new IllegalArgumentException("validB == null || validB.length != 40");

        this.validB = validB;
    }

    @Override
    public short getCredentialType() {
        return CREDENTIAL_TYPE;
    }

    @Override
    public short getStage() {
        return STAGE;
    }

    public byte[] getValidB() {
        return validB;
    }

    @Override
    public int hashCode() {
        // Hashes the full encoded form, so it agrees with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if(this == obj)
            result = true;
        else if(obj != null && obj instanceof SharedKeyResolutionResponseStage1PDU) {
            SharedKeyResolutionResponseStage1PDU other = (SharedKeyResolutionResponseStage1PDU) obj;
            // The byte comparison also covers the constant header, so only validB can make two
            // instances differ.
            result = Arrays.equals(this.toBytes(), other.toBytes());
        }

        return result;
    }

    @Override
    public String toString() {
        return "SharedKeyResolutionResponseStage1PDU{" +
                "validB=" + BinaryUtil.bytesToHexString(validB) +
                '}';
    }

    public static SharedKeyResolutionResponseStage1PDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader  = new PacketReader(bytes);
        return reader.nextPDU(SharedKeyResolutionResponseStage1PDU.class);
    }

    public static class Adapter implements PDUAdapter<SharedKeyResolutionResponseStage1PDU> {

        @Override
        public SharedKeyResolutionResponseStage1PDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            {
                short credentialType = reader.nextCompressedUnsigned16Bit().getValue();
                if(credentialType != CREDENTIAL_TYPE)
                    throw new MalformedBinaryException("Invalid credential type.");
            }
            {
                short stage = reader.nextByte();
                if(stage != STAGE)
                    throw new MalformedBinaryException("Invalid stage.");
            }
            // The length is checked first, so a prefix other than 40 is reported as malformed
            // before any validB bytes are consumed.
            CompressedUnsigned24BitPDU length = reader.nextCompressedUnsigned24Bit();
            if(length.getValue() != 40)
                throw new MalformedBinaryException("Invalid length");

            byte[] validB = reader.nextBytes(40);

            return new SharedKeyResolutionResponseStage1PDU(validB);
        }

        @Override
        public void write(PacketWriter writer, SharedKeyResolutionResponseStage1PDU pdu) {
            writer.putPDU(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE));
            writer.putByte(STAGE);
            // The length is written as the constant 40, which the constructor guarantees equals
            // the length of validB.
            writer.putPDU(new CompressedUnsigned24BitPDU(40));
            writer.putBytes(pdu.validB);
        }

    }

}
