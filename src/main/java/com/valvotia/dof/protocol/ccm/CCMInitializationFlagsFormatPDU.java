/*
 * Encodes and decodes a CCM initialization record as one flags byte followed by compressed
 * unsigned integers. The flags byte carries a required manager bit, a three-bit period, presence
 * bits for the optional target and base node identifiers, and a required datagram-number bit. The
 * Adapter writes and reads the node identifier, slot and datagram number in that fixed order, then
 * the optional identifiers only when their bits are set. Equality and hashing compare the
 * serialized bytes, so two instances match exactly when they encode identically.
 */
package com.valvotia.dof.protocol.ccm;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

public class CCMInitializationFlagsFormatPDU extends ProtocolDataUnit {

    // The manager bit (0x80) is always set on write and required on read
    public static final boolean isManager = true;
    /**
     * Held as a byte and shifted into bits 6 to 4 of the flags byte; values decoded by the Adapter
     * are always 0 to 7.
     */
    private final byte period;
    private final CompressedUnsigned32BitPDU nodeIdentifier;
    private final CompressedUnsigned16BitPDU slot;
    private final CompressedUnsigned32BitPDU datagramNumber;
    private final CompressedUnsigned32BitPDU targetNodeIdentifier;
    private final CompressedUnsigned32BitPDU baseNodeIdentifier;

    public CCMInitializationFlagsFormatPDU(
            byte period,
            CompressedUnsigned32BitPDU nodeIdentifier,
            CompressedUnsigned16BitPDU slot,
            CompressedUnsigned32BitPDU datagramNumber,
            CompressedUnsigned32BitPDU targetNodeIdentifier,
            CompressedUnsigned32BitPDU baseNodeIdentifier
    ) {
        this.period = period;
        this.nodeIdentifier = nodeIdentifier;
        this.slot = slot;
        // Only the datagram number is checked here, matching the flags bit that read requires;
        // target and base may be null, which write treats as absent by leaving their bits clear.
        if (datagramNumber == null) {
            throw new IllegalArgumentException("Datagram number must not be null.");
        }
        this.datagramNumber = datagramNumber;
        this.targetNodeIdentifier = targetNodeIdentifier;
        this.baseNodeIdentifier = baseNodeIdentifier;
    }

    /**
     * Hashes the serialized bytes from toBytes so the result agrees with equals.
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
        } else if (obj != null && obj instanceof CCMInitializationFlagsFormatPDU) {
            CCMInitializationFlagsFormatPDU other = (CCMInitializationFlagsFormatPDU) obj;
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    /**
     * Wraps the array in a PacketReader and asks it for one PDU of this class.
     */
    public static CCMInitializationFlagsFormatPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(CCMInitializationFlagsFormatPDU.class);
    }

    public static class Adapter implements PDUAdapter<CCMInitializationFlagsFormatPDU> {

        @Override
        public CCMInitializationFlagsFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Flags layout: bit 7 manager, bits 6 to 4 period, bit 3 target present, bit 1 base
            // present, bit 0 datagram number present; bit 2 is not consulted.
            int flags = reader.nextByte();

            if ((flags & 0x80) == 0) {
                throw new MalformedBinaryException("Manager bit must be set.");
            }
            // For example, flags 0xBB gives period (0x30 >> 4) = 3, with the target, base and
            // datagram bits all set.
            int period = (flags & 0x70) >> 4;
            boolean hasTargetNodeIdentifier = (flags & (1 << 3)) != 0;
            boolean hasBaseNodeIdentifier = (flags & (1 << 1)) != 0;

            if ((flags & 1) == 0) {
                throw new MalformedBinaryException("Must contain datagram number.");
            }

            // These reads must follow the order used by write: node identifier, slot, datagram
            // number, then target and base only if flagged.
            CompressedUnsigned32BitPDU nodeIdentifier = reader.nextCompressedUnsigned32Bit();
            CompressedUnsigned16BitPDU slot = reader.nextCompressedUnsigned16Bit();
            CompressedUnsigned32BitPDU datagramNumber = reader.nextCompressedUnsigned32Bit();
            CompressedUnsigned32BitPDU targetNodeIdentifier = null;
            if (hasTargetNodeIdentifier) {
                targetNodeIdentifier = reader.nextCompressedUnsigned32Bit();
            }
            CompressedUnsigned32BitPDU baseNodeIdentifier = null;
            if (hasBaseNodeIdentifier) {
                baseNodeIdentifier = reader.nextCompressedUnsigned32Bit();
            }
            return new CCMInitializationFlagsFormatPDU(
                    (byte) period,
                    nodeIdentifier,
                    slot,
                    datagramNumber,
                    targetNodeIdentifier,
                    baseNodeIdentifier
            );
        }

        @Override
        public void write(PacketWriter writer, CCMInitializationFlagsFormatPDU pdu) {
            // With period 3 and both optional identifiers present, flags = 0x80 | 0x01 | 0x30 |
            // 0x08 | 0x02 = 0xBB; bit 2 is always written as zero.
            int managerFlag = (1 << 7);
            int targetFlag = (pdu.targetNodeIdentifier != null) ? (1 << 3) : 0;
            int baseFlag = (pdu.baseNodeIdentifier != null) ? (1 << 1) : 0;
            int datagramFlag = (1);
            int flags = managerFlag | datagramFlag | (pdu.period << 4) | targetFlag | baseFlag;
            writer.putByte(flags);
            writer.putPDU(pdu.nodeIdentifier);
            writer.putPDU(pdu.slot);
            writer.putPDU(pdu.datagramNumber);
            // Testing the computed flag rather than the field again keeps the payload consistent
            // with the bits already written.
            if (targetFlag != 0) {
                writer.putPDU(pdu.targetNodeIdentifier);
            }
            if (baseFlag != 0) {
                writer.putPDU(pdu.baseNodeIdentifier);
            }
        }

    }
}
