/*
 * Represents an OAP get response: an optional provider object identifier and a value list,
 * serialized through the nested Adapter. The first byte packs the header: its top two bits must be
 * clear, bit 0x20 says whether a provider follows, and the low five bits hold opcode 0x0A. The
 * value list always follows. Equality and hashing compare the serialized bytes.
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

public class GetResponsePDU extends OAPResponsePDU {

    public static final byte OPCODE = 0x0A;

    private final ObjectIdentifierPDU provider;
    private final ValueListPDU valueList;

    /**
     * A null provider clears the P flag, so no identifier is written.
     */
    public GetResponsePDU(ObjectIdentifierPDU provider, ValueListPDU valueList) {
        this.provider = provider;
        this.valueList = valueList;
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
        // The response data is the encoded value list alone; the provider is not part of it.
        return valueList.toBytes();
    }

    public ValueListPDU getValueList() {
        return valueList;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (this == obj) {
            same = true;
        }
        else if (obj != null && obj instanceof GetResponsePDU) {
            GetResponsePDU other = (GetResponsePDU) obj;
            same = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return same;
    }

    public static GetResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(GetResponsePDU.class);
    }

    public static class Adapter implements PDUAdapter<GetResponsePDU> {

        @Override
        public GetResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The byte is sign-extended into an int, so a byte with its high bit set becomes
            // negative; the masks below still see the right bits, and the header check rejects it.
            int flags = reader.nextByte();

            if ((flags & 0b11000000) != 0)
                throw new MalformedBinaryException("Invalid Header");

            boolean pFlag = (flags & 0b00100000) != 0;

            // Example: byte 0x2A has the P bit set and low bits 0x0A, so it passes and a provider
            // is read; 0x0B would fail here.
            if ((flags & 0b00011111) != OPCODE)
                throw new MalformedBinaryException("Invalid Opcode");

            ObjectIdentifierPDU provider = null;
            if (pFlag) {
                provider = reader.nextPDU(ObjectIdentifierPDU.class);
            }

            ValueListPDU valueList = reader.nextPDU(ValueListPDU.class);

            return new GetResponsePDU(provider, valueList);
        }

        @Override
        public void write(PacketWriter writer, GetResponsePDU pdu) {
            int pFlag = pdu.provider == null ? 0 : 0b00100000;

            // With a provider, 0x20 | 0x0A gives 0x2A; without one, the byte is 0x0A. Both leave
            // the top two bits clear, as read requires.
            int flags = pFlag | OPCODE;
            writer.putByte(flags);

            if (pFlag != 0) {
                writer.putPDU(pdu.provider);
            }

            writer.putPDU(pdu.valueList);
        }
    }
}
