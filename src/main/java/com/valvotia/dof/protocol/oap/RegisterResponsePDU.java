/*
 * Models a Register response (opcode 0x19) that holds an optional provider identifier and a 16-bit
 * sequence number, and converts it to and from bytes. The Adapter writes a flags byte, then the
 * provider if there is one, then two sequence bytes, and read expects exactly that order. Only bit
 * 0x20 of the flags byte signals that a provider is present, so a null provider leaves that bit
 * clear. Equality and hashing compare the full serialized form.
 */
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
 * This class represents an OAP Register-Response.
 */
public class RegisterResponsePDU extends OAPResponsePDU {

    /** The Opcode of this class <tt>(0x19)</tt>. */
    public static final byte OPCODE = 0x19;

    /** The provider. */
    private final ObjectIdentifierPDU provider;

    /** The sequence number. */
    private final int sequence;

    /**
     * Instantiate a new RegisterResponsePDU
     * 
     * @param provider
     *            the {@link ObjectIdentifierPDU} of the PDU to be instantiated.
     * @param sequence
     *            the sequence number
     */
    public RegisterResponsePDU(ObjectIdentifierPDU provider, int sequence) {
        // The sequence always goes out in two bytes, so values outside 0 to 0xFFFF, such as
        // 0x10000 or -1, are refused here because they cannot fit that field.
        if (sequence < 0 || sequence > 0xFFFF) {
            throw new IllegalArgumentException("sequence < 0 || sequence > 0xFFFF");
        }

        this.provider = provider;
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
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
        PacketWriter packet = new PacketWriter(2);
        // The data part is just the two-byte sequence. The Adapter writes the provider separately,
        // right after the flags byte.
        packet.putShort(sequence);
        return packet.getBytes();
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
        } else if (obj != null && (obj instanceof RegisterResponsePDU)) {
            RegisterResponsePDU other = (RegisterResponsePDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    /**
     * Instantiate a new {@link RegisterResponsePDU} from its byte-array
     * representation.
     * 
     * @param bytes
     *            the byte-array.
     * @return The new instance of RegisterResponsePDU.
     * @throws BinaryFormatException
     *             if some problem happens during the processing of the bytes
     *             that
     *             represent this PDU.
     */
    public static RegisterResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RegisterResponsePDU.class);
    }

    public static class Adapter implements PDUAdapter<RegisterResponsePDU> {

        @Override
        public RegisterResponsePDU read(PacketReader reader, PDUContext context)
                throws DOFIOException {
            int flags = reader.nextByte();
            // The two top bits of the flags byte must be zero in this response, and any set bit
            // there is treated as a malformed header.
            if ((flags & 0xC0) != 0) {
                throw new MalformedBinaryException("Invalid Header");
            }
            boolean pFlag = (flags & 0x20) != 0;
            // The low five bits carry the opcode, so a flags byte of 0x39 decodes as opcode 0x19
            // with the provider bit 0x20 set.
            if ((flags & 0x1F) != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }
            ObjectIdentifierPDU provider = null;
            if (pFlag) {
                provider = reader.nextPDU(ObjectIdentifierPDU.class);
            }
            // The sequence is read last because it follows the optional provider, and the
            // constructor then checks its range again.
            int sequence = (int) reader.nextValue(2);
            return new RegisterResponsePDU(provider, sequence);
        }

        @Override
        public void write(PacketWriter writer, RegisterResponsePDU pdu) {
            int providerFlag = pdu.provider == null ? 0 : 0x20;
            // For example, a response with a provider gives flags 0x20 | 0x19 = 0x39, and one
            // without a provider gives 0x19. The top two bits stay clear, so read accepts either
            // value.
            int flags = providerFlag | OPCODE;
            writer.putByte(flags);
            if (providerFlag != 0) {
                writer.putPDU(pdu.provider);
            }
            writer.putValue(pdu.sequence, 2);
        }

    }

}
