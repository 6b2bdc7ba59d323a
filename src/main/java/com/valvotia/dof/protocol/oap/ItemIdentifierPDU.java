/*
 * Wraps a single compressed unsigned 16-bit value that identifies an item, and encodes it as
 * exactly that value with no header or length of its own. The nested Adapter reads the value with
 * the reader's compressed 16-bit routine and writes it back through putPDU. Equality and hashing
 * compare the resulting bytes. InvokeCommandPDU and MethodPDU embed it as their item or method
 * identifier.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

public class ItemIdentifierPDU extends ProtocolDataUnit {

    private final CompressedUnsigned16BitPDU itemIdentifier;

    /**
     * Null is rejected because toString and the adapter's write use the wrapped value without
     * checking it.
     */
    public ItemIdentifierPDU(CompressedUnsigned16BitPDU itemIdentifier) {
        if (itemIdentifier == null) {
            throw new IllegalArgumentException("itemIdentifier == null");
        }
        this.itemIdentifier = itemIdentifier;
    }

    public CompressedUnsigned16BitPDU getItemIdentifier() {
        return itemIdentifier;
    }

    @Override
    public int hashCode() {
        // The hash comes from the encoding, so two identifiers with equal compressed bytes share a
        // hash, matching equals.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (this == obj) {
            same = true;
        }
        else if (obj != null && obj instanceof ItemIdentifierPDU) {
            ItemIdentifierPDU other = (ItemIdentifierPDU) obj;
            same = Arrays.equals(this.toBytes(), other.toBytes());
        }
        return same;
    }

    @Override
    public String toString() {
        // Delegates entirely to the wrapped value's text, adding no label.
        return itemIdentifier.toString();
    }

    public static ItemIdentifierPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ItemIdentifierPDU.class);
    }

    public static class Adapter implements PDUAdapter<ItemIdentifierPDU> {

        @Override
        public ItemIdentifierPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The wire form is the compressed value alone, so reading consumes only its bytes and
            // nothing after them.
            CompressedUnsigned16BitPDU itemIdentifier = reader.nextCompressedUnsigned16Bit();
            return new ItemIdentifierPDU(itemIdentifier);
        }

        @Override
        public void write(PacketWriter writer, ItemIdentifierPDU pdu) {
            writer.putPDU(pdu.itemIdentifier);
        }
    }
}
