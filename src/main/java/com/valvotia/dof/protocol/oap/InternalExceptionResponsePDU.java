/*
 * Represents an OAP internal-exception response that carries a compressed 16-bit error code and an
 * optional provider object identifier, serialized through the nested Adapter. Its header byte has
 * both top bits set, bit 0x20 for a provider, and opcode 0x09 in the low five bits. The provider,
 * if any, then the error code follow. Equality and hashing compare the serialized bytes.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.Arrays;

public class InternalExceptionResponsePDU extends OAPResponsePDU {

    public static final int OPCODE = 0x09;

    private final ObjectIdentifierPDU provider;
    private final CompressedUnsigned16BitPDU errorCode;

    /**
     * Only the error code is required; a null provider is allowed and leaves the P flag clear.
     */
    public InternalExceptionResponsePDU(ObjectIdentifierPDU provider, CompressedUnsigned16BitPDU errorCode) {
        if (errorCode == null) throw new IllegalArgumentException("errorCode == null");

        this.provider = provider;
        this.errorCode = errorCode;
    }

    public CompressedUnsigned16BitPDU getErrorCode() {
        return errorCode;
    }

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    @Override
    public ObjectIdentifierPDU getProvider() {
        return provider;
    }

    @Override
    public byte[] getData() {
        // The response data is just the error code's encoding.
        return errorCode.toBytes();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof InternalExceptionResponsePDU) {
            InternalExceptionResponsePDU other = (InternalExceptionResponsePDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    public static InternalExceptionResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(InternalExceptionResponsePDU.class);
    }

    public static class Adapter implements PDUAdapter<InternalExceptionResponsePDU> {
        @Override
        public InternalExceptionResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int flags = reader.nextByte();
            // Both top bits must be set, unlike a get response, which needs them clear. Because
            // the byte is sign-extended into an int, the 0xC0 mask test still works.
            if ((flags & 0xC0) != 0xC0) {
                throw new MalformedBinaryException("Invalid header");
            }

            boolean pFlag = (flags & 0x20) != 0;

            // Example: byte 0xE9 passes the header test, has the provider bit 0x20, and its low
            // five bits give 0x09.
            if ((flags & 0x1F) != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }

            ObjectIdentifierPDU provider = null;
            if (pFlag) {
                provider = reader.nextPDU(ObjectIdentifierPDU.class);
            }

            CompressedUnsigned16BitPDU errorCode = reader.nextCompressedUnsigned16Bit();
            return new InternalExceptionResponsePDU(provider, errorCode);
        }

        @Override
        public void write(PacketWriter writer, InternalExceptionResponsePDU pdu) {
            int providerFlag = (pdu.provider == null) ? 0 : 0x20;
            // Example: with a provider, 0xC0 | 0x20 | 0x09 gives 0xE9; without one, it gives 0xC9.
            int flags = (0xC0) | providerFlag | OPCODE;
            writer.putByte(flags);
            if (providerFlag != 0) {
                writer.putPDU(pdu.provider);
            }
            writer.putPDU(pdu.errorCode);
        }
    }
}
