/*
 * Represents an OAP exception response from a provider, carrying an optional provider object
 * identifier, an item identifier and a value list. Its header byte has top bits 01, the exception
 * kind that OAPResponsePDU.Adapter routes here. It also has a provider-present bit 0x20 and opcode
 * 0x09 in the low five bits. On the wire the provider comes first only when that bit is set,
 * followed by the item identifier and then the value list. getData covers only those last two
 * parts. Equality and hashing compare toBytes output.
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

public class ProviderExceptionResponsePDU extends OAPResponsePDU {

    /**
     * Checked against the low five bits of the header on read and ORed into the header on write.
     */
    public static final int OPCODE = 0x09;

    private final ObjectIdentifierPDU provider;
    private final ItemIdentifierPDU itemIdentifier;
    private final ValueListPDU valueList;

    /**
     * Only itemIdentifier is required; a null provider clears the provider bit on write, so no
     * provider is encoded.
     */
    public ProviderExceptionResponsePDU(ObjectIdentifierPDU provider, ItemIdentifierPDU itemIdentifier, ValueListPDU valueList) {
        if (itemIdentifier == null) throw new IllegalArgumentException("itemIdentifier == null");

        this.provider = provider;
        this.itemIdentifier = itemIdentifier;
        this.valueList = valueList;
    }

    public ItemIdentifierPDU getItemIdentifier() {
        return itemIdentifier;
    }

    public ValueListPDU getValueList() {
        return valueList;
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
        PacketWriter pb = new PacketWriter();
        pb.putPDU(itemIdentifier);
        pb.putPDU(valueList);
        return pb.getBytes();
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
        } else if (obj != null && obj instanceof ProviderExceptionResponsePDU) {
            ProviderExceptionResponsePDU other = (ProviderExceptionResponsePDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    public static ProviderExceptionResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ProviderExceptionResponsePDU.class);
    }

    public static class Adapter implements PDUAdapter<ProviderExceptionResponsePDU> {
        @Override
        public ProviderExceptionResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int flags = reader.nextByte();
            // The top two bits must be 01, the exception kind this class handles.
            if ((flags & 0xC0) != 0x40) {
                throw new MalformedBinaryException("Invalid header");
            }

            boolean pFlag = (flags & 0x20) != 0;

            if ((flags & 0x1F) != OPCODE) {
                throw new MalformedBinaryException("Invalid Opcode");
            }

            ObjectIdentifierPDU provider = null;
            // The provider identifier is present only when bit 0x20 is set, and it comes before
            // the item identifier.
            if (pFlag) {
                provider = reader.nextPDU(ObjectIdentifierPDU.class);
            }

            ItemIdentifierPDU itemIdentifier = reader.nextPDU(ItemIdentifierPDU.class);

            ValueListPDU valueList = reader.nextPDU(ValueListPDU.class);
            return new ProviderExceptionResponsePDU(provider, itemIdentifier, valueList);
        }

        @Override
        public void write(PacketWriter writer, ProviderExceptionResponsePDU pdu) {
            // For example, with a provider the header is 0x40 | 0x20 | 0x09 = 0x69; without one it
            // is 0x49.
            int providerFlag = (pdu.provider == null) ? 0 : 0x20;
            int flags = (0x40) | providerFlag | OPCODE;
            writer.putByte(flags);
            if (providerFlag != 0) {
                writer.putPDU(pdu.provider);
            }
            writer.putPDU(pdu.itemIdentifier);
            writer.putPDU(pdu.valueList);
        }
    }
}
