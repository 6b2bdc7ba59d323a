package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.Arrays;

/**
 * This class represents an OAP Set-Response.
 */
public class SetResponsePDU extends OAPResponsePDU {

    /** The Opcode of this class <tt>(0x14)</tt>. */
    public static final byte OPCODE = 0x14;

    /** The provider. */
    private final ObjectIdentifierPDU provider;

    /**
     * Instantiate a new SetResponsePDU
     * 
     * @param provider
     *            the {@link ObjectIdentifierPDU} of the PDU to be instantiated.
     *            This is optional, and can be <tt>null</tt>.
     */
    public SetResponsePDU(ObjectIdentifierPDU provider) {
        // When the provider is null, it is left out of the wire form and flag bit 0x20 stays
        // clear.
        this.provider = provider;
    }

    @Override
    public byte getOpcode() {
        return OPCODE;
    }

    @Override
    public ObjectIdentifierPDU getProvider() {
        return this.provider;
    }

    @Override
    public byte[] getData() {
        // A set response carries no payload.
        return new byte[0];
    }

    @Override
    public int hashCode() {
        // Hashes the serialized form, so hashCode stays consistent with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && (obj instanceof SetResponsePDU)) {
            SetResponsePDU other = (SetResponsePDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    /**
     * Instantiate a new {@link SetResponsePDU} from its byte-array
     * representation.
     * 
     * @param bytes
     *            the byte-array.
     * @return The new instance of SetResponsePDU.
     * @throws BinaryFormatException
     *             if some problem happens during the processing of the bytes
     *             that
     *             represent this PDU.
     */
    public static SetResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SetResponsePDU.class);
    }

    /**
     * Wire layout: flags byte, then an optional provider identifier and nothing else.
     */
    public static class Adapter implements PDUAdapter<SetResponsePDU> {

        @Override
        public SetResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int flags = reader.nextByte();
            // Bits 7-6 carry nothing in this response and must be zero.
            if ((flags & 0xC0) != 0) {
                throw new MalformedBinaryException("Invalid Header");
            }
            // Bit 5 marks a provider identifier. Bits 4-0 hold the opcode 0x14, the same value as
            // the set command.
            boolean pFlag = (flags & 0x20) != 0;
            if ((flags & 0x1F) != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }
            ObjectIdentifierPDU provider = null;
            if (pFlag) {
                provider = reader.nextPDU(ObjectIdentifierPDU.class);
            }
            return new SetResponsePDU(provider);
        }

        @Override
        public void write(PacketWriter writer, SetResponsePDU pdu) {
            // For example, the flags byte is 0x34 (0x20 | 0x14) with a provider and 0x14 without
            // one.
            int providerFlag = pdu.provider == null ? 0 : 0x20;
            int flags = providerFlag | OPCODE;
            writer.putByte(flags);
            if (providerFlag != 0) {
                writer.putPDU(pdu.provider);
            }
        }

    }

}
