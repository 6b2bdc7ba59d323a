/*
 * Represents a fixed-layout nonce built from a node identifier, a slot and a datagram number, each
 * range-checked to fit its unsigned field. The Adapter writes the node identifier as an unsigned
 * 32-bit value, the slot as an unsigned 16-bit value, one reserved zero byte, then the datagram
 * number as an unsigned 32-bit value, and reads them back in the same order. Equality and hashing
 * compare those serialized bytes.
 */
package com.valvotia.dof.protocol.ccm;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

public class CCMModeNonceFormatPDU extends ProtocolDataUnit {

    private final long nodeIdentifier;
    private final int slot;
    private final long datagramNumber;

    public CCMModeNonceFormatPDU(long nodeIdentifier, int slot, long datagramNumber) {
        // Longs and an int hold unsigned values, and each is limited to the width read uses for
        // it; for example, a node identifier of 0x100000000L throws IllegalArgumentException.
        if (nodeIdentifier < 0 || nodeIdentifier > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("nodeIdentifier < 0 || nodeIdentifier > 0xFFFFFFFFL");
        }
        if (slot < 0 || slot > 0xFFFF) {
            throw new IllegalArgumentException("slot < 0 || slot > 0xFFFF");
        }
        if (datagramNumber < 0 || datagramNumber > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("datagramNumber < 0 || datagramNumber > 0xFFFFFFFFL");
        }
        this.nodeIdentifier = nodeIdentifier;
        this.slot = slot;
        this.datagramNumber = datagramNumber;
    }

    public long getNodeIdentifier() {
        return nodeIdentifier;
    }

    public int getSlot() {
        return slot;
    }

    public long getDatagramNumber() {
        return datagramNumber;
    }

    /**
     * Hashes the serialized bytes, so two nonces with the same three values are equal and hash
     * alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof CCMModeNonceFormatPDU) {
            CCMModeNonceFormatPDU other = (CCMModeNonceFormatPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "CCMModeNonceFormat [nodeIdentifier=" + nodeIdentifier + ", slot=" + slot + ", datagramNumber=" + datagramNumber + "]";
    }

    public static CCMModeNonceFormatPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(CCMModeNonceFormatPDU.class);
    }

    public static class Adapter implements PDUAdapter<CCMModeNonceFormatPDU> {

        @Override
        public CCMModeNonceFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            long nodeIdentifier = reader.nextUnsignedInt();
            int slot = reader.nextUnsignedShort();
            // The reserved byte's value is discarded, so any value is accepted on read even though
            // write always emits 0.
            reader.nextByte(); // reserved
            long datagramNumber = reader.nextUnsignedInt();
            return new CCMModeNonceFormatPDU(nodeIdentifier, slot, datagramNumber);
        }

        @Override
        public void write(PacketWriter writer, CCMModeNonceFormatPDU pdu) {
            writer.putInt(pdu.nodeIdentifier);
            writer.putShort(pdu.slot);
            writer.putByte(0); // reserved always set to 0
            writer.putInt(pdu.datagramNumber);
        }

    }

}
