/*
 * Holds an ordered list of permission security scopes and converts it to and from bytes. The
 * encoding is a compressed 16-bit count followed by each scope's own encoding. Reading decodes
 * every entry through PermissionSecurityScopePDU's adapter, which consumes a header byte and any
 * identifiers. Writing emits the count and then the scopes in list order. Equality and hashing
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
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionValidationPDU extends ProtocolDataUnit {
    /**
     * The list is stored as passed, not copied, so later changes to it change what write emits.
     */
    private final List<PermissionSecurityScopePDU> permissionSecurityScopeList;

    public PermissionValidationPDU(List<PermissionSecurityScopePDU> permissionSecurityScopeList) {
        if (permissionSecurityScopeList == null)
            throw new IllegalArgumentException("permissionSecurityScopeList == null");
        this.permissionSecurityScopeList = permissionSecurityScopeList;
    }

    public List<PermissionSecurityScopePDU> getPermissionSecurityScopeList() {
        return permissionSecurityScopeList;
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
        } else if (obj != null && obj instanceof PermissionValidationPDU) {
            PermissionValidationPDU pdu = (PermissionValidationPDU) obj;
            result = Arrays.equals(this.toBytes(), pdu.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "PermissionValidationPDU{" +
                "permissionSecurityScopeList=" + permissionSecurityScopeList +
                '}';
    }

    public static PermissionValidationPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(PermissionValidationPDU.class);
    }

    public static class Adapter implements PDUAdapter<PermissionValidationPDU> {
        @Override
        public PermissionValidationPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The count is read first and bounds the loop below; a value of 0 yields an empty
            // list.
            CompressedUnsigned16BitPDU count = reader.nextCompressedUnsigned16Bit();
            List<PermissionSecurityScopePDU> permissionSecurityScopeList = new ArrayList<>();
            for (int i = 0; i < count.getValue(); i++) {
                // Each scope consumes its header byte plus any identifiers, which leaves the
                // reader at the start of the next scope.
                permissionSecurityScopeList.add(reader.nextPDU(PermissionSecurityScopePDU.class));
            }
            return new PermissionValidationPDU(permissionSecurityScopeList);
        }

        @Override
        public void write(PacketWriter writer, PermissionValidationPDU value) {
            // The count is written before the scopes so that read knows how many to decode.
            writer.putPDU(new CompressedUnsigned16BitPDU(value.permissionSecurityScopeList.size()));
            for (PermissionSecurityScopePDU scope : value.permissionSecurityScopeList) {
                writer.putPDU(scope);
            }
        }
    }
}
