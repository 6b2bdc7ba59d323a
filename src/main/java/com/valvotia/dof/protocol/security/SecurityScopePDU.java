/*
 * Holds a list of permission group identifiers. On the wire it is a compressed 16-bit count
 * followed by that many compressed 32-bit values. Adapter.read and write mirror this layout, and
 * equals and hashCode compare toBytes() output. An empty list is allowed and encodes as a count of
 * zero.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SecurityScopePDU extends ProtocolDataUnit {
    private final List<CompressedUnsigned32BitPDU> permissionGroupIdentifierList;

    public SecurityScopePDU(List<CompressedUnsigned32BitPDU> permissionGroupIdentifierList) {
        if (permissionGroupIdentifierList == null)
            throw new IllegalArgumentException("permissionGroupIdentifierList == null");
        // The list is stored by reference, not copied. The getter returns the same object, so
        // later changes to it change what this PDU encodes and hashes to.
        this.permissionGroupIdentifierList = permissionGroupIdentifierList;
    }

    public List<CompressedUnsigned32BitPDU> getPermissionGroupIdentifierList() {
        return permissionGroupIdentifierList;
    }

    @Override
    public int hashCode() {
        // The hash comes from the same bytes equals uses, so it stays consistent with equals, but
        // it changes if the shared list is modified.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof SecurityScopePDU) {
            SecurityScopePDU pdu = (SecurityScopePDU) obj;
            result = Arrays.equals(this.toBytes(), pdu.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "SecurityScopePDU{" +
                "permissionGroupIdentifierList=" + permissionGroupIdentifierList +
                '}';
    }

    public static SecurityScopePDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SecurityScopePDU.class);
    }

    public static class Adapter implements PDUAdapter<SecurityScopePDU> {
        @Override
        public SecurityScopePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The count comes first and decides how many entries follow. For example, a count of 3
            // makes the loop read exactly three compressed 32-bit values.
            CompressedUnsigned16BitPDU count = reader.nextCompressedUnsigned16Bit();
            List<CompressedUnsigned32BitPDU> permissionGroupIdentifierList = new ArrayList<>();
            // With a count of 0 nothing is read, and the PDU holds an empty, non-null list, which
            // the constructor accepts.
            if (count.getValue() > 0) {
                for (int i = 0; i < count.getValue(); i++) {
                    permissionGroupIdentifierList.add(reader.nextCompressedUnsigned32Bit());
                }
            }
            return new SecurityScopePDU(permissionGroupIdentifierList);
        }

        @Override
        public void write(PacketWriter writer, SecurityScopePDU value) {
            // The list size goes out before the entries so that read knows how many values to
            // consume. Both sides must keep this count-then-values order.
            writer.putPDU(new CompressedUnsigned16BitPDU(value.permissionGroupIdentifierList.size()));
            for (CompressedUnsigned32BitPDU pgid : value.permissionGroupIdentifierList) {
                writer.putPDU(pgid);
            }
        }
    }
}
