/*
 * Encodes one permission security scope as a single header byte followed by zero or more
 * compressed 32-bit permission group identifiers. The top two bits hold the ordinal of the
 * PermissionMethod and the low six bits hold count. For REFERENCE no identifiers follow and count
 * is an offset; for the other methods the reader takes count identifiers. Equality and hashing
 * compare encoded bytes.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One byte: M (bits 7-6) | count (bits 5-0), then count PGIDs (none for REFERENCE, where count is the
 * back-reference offset).
 */
public class PermissionSecurityScopePDU extends ProtocolDataUnit {
    /**
     * The largest value that fits in six bits; it also serves as the mask that extracts count from
     * the header.
     */
    public static final int MAX_COUNT = 0x3F;

    /**
     * The ordinals 0 to 3 are the two-bit wire values, so reordering or adding constants changes
     * the encoding. With four constants, every two-bit value maps to a method.
     */
    public enum PermissionMethod {
        ABSOLUTE,
        RELATIVE,
        REFERENCE,
        CONTINUED
    }

    private final PermissionMethod m;
    /**
     * For REFERENCE this is a back-reference offset, not a number of identifiers.
     */
    private final int count;
    private final List<CompressedUnsigned32BitPDU> permissionGroupIdentifierList;

    public PermissionSecurityScopePDU(PermissionMethod m, int count, List<CompressedUnsigned32BitPDU> permissionGroupIdentifierList) {
        if (m == null)
            throw new IllegalArgumentException("m == null");
        // Count must fit the six low header bits; otherwise it would spill into the method bits on
        // write.
        if (count < 0 || count > MAX_COUNT)
            throw new IllegalArgumentException("count < 0 || count > " + MAX_COUNT);
        // No check ties the list size to count. Write emits every list entry, while read takes
        // exactly count entries.
        if (permissionGroupIdentifierList == null)
            throw new IllegalArgumentException("permissionGroupIdentifierList == null");
        this.m = m;
        this.count = count;
        this.permissionGroupIdentifierList = permissionGroupIdentifierList;
    }

    public PermissionMethod getM() {
        return m;
    }

    public int getCount() {
        return count;
    }

    public List<CompressedUnsigned32BitPDU> getPermissionGroupIdentifierList() {
        return permissionGroupIdentifierList;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof PermissionSecurityScopePDU) {
            PermissionSecurityScopePDU pdu = (PermissionSecurityScopePDU) obj;
            result = Arrays.equals(this.toBytes(), pdu.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "PermissionSecurityScopePDU{" +
                "m=" + m +
                ", count=" + count +
                ", permissionGroupIdentifierList=" + permissionGroupIdentifierList +
                '}';
    }

    public static PermissionSecurityScopePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(PermissionSecurityScopePDU.class);
    }

    public static class Adapter implements PDUAdapter<PermissionSecurityScopePDU> {
        @Override
        public PermissionSecurityScopePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            int header = reader.nextUnsignedByte();
            // The header is 0-255, so shifting right by 6 gives 0-3 and the index is always in
            // range. For example, 0x83 gives 2 (REFERENCE) with count 3.
            PermissionMethod m = PermissionMethod.values()[header >> 6];
            int count = header & MAX_COUNT;
            List<CompressedUnsigned32BitPDU> permissionGroupIdentifierList = new ArrayList<>();
            // A REFERENCE scope carries no identifiers, so the list stays empty and count keeps
            // the offset.
            if (m != PermissionMethod.REFERENCE) {
                for (int i = 0; i < count; i++) {
                    permissionGroupIdentifierList.add(reader.nextCompressedUnsigned32Bit());
                }
            }
            return new PermissionSecurityScopePDU(m, count, permissionGroupIdentifierList);
        }

        @Override
        public void write(PacketWriter writer, PermissionSecurityScopePDU value) {
            // Packs the ordinal into the high bits: RELATIVE (ordinal 1) with count 5 gives 0x45.
            writer.putByte((value.m.ordinal() << 6) | value.count);
            // Mirrors read: no identifiers are written for REFERENCE.
            if (value.m != PermissionMethod.REFERENCE) {
                for (CompressedUnsigned32BitPDU pgid : value.permissionGroupIdentifierList) {
                    writer.putPDU(pgid);
                }
            }
        }
    }
}
