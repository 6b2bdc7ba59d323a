/*
 * Holds an ordered list of requested permissions and converts it to and from bytes. The encoding
 * is a compressed 16-bit count followed by each permission. Reading decodes every entry through
 * PermissionPDU's adapter, which dispatches on the permission type code. Writing emits the count
 * and then the entries in list order. Equality and hashing compare encoded bytes.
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

public class PermissionRequestPDU extends ProtocolDataUnit {
    /**
     * The list is stored as passed, not copied, so later changes to it change what write emits.
     */
    private final List<PermissionPDU> permissionList;

    public PermissionRequestPDU(List<PermissionPDU> permissionList) {
        if (permissionList == null)
            throw new IllegalArgumentException("permissionList == null");
        this.permissionList = permissionList;
    }

    public List<PermissionPDU> getPermissionList() {
        return permissionList;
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
        } else if (obj != null && obj instanceof PermissionRequestPDU) {
            PermissionRequestPDU pdu = (PermissionRequestPDU) obj;
            result = Arrays.equals(this.toBytes(), pdu.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "PermissionRequestPDU{" +
                "permissionList=" + permissionList +
                '}';
    }

    public static PermissionRequestPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(PermissionRequestPDU.class);
    }

    public static class Adapter implements PDUAdapter<PermissionRequestPDU> {
        @Override
        public PermissionRequestPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            CompressedUnsigned16BitPDU count = reader.nextCompressedUnsigned16Bit();
            List<PermissionPDU> permissionList = new ArrayList<>();
            // The loop runs exactly count times, so a count of 0 yields an empty list.
            for (int i = 0; i < count.getValue(); i++) {
                // Each entry goes through PermissionPDU's adapter, which peeks the type code to
                // pick the concrete class.
                permissionList.add(reader.nextPDU(PermissionPDU.class));
            }
            return new PermissionRequestPDU(permissionList);
        }

        @Override
        public void write(PacketWriter writer, PermissionRequestPDU value) {
            // The size precedes the entries so the reader knows how many permissions to decode
            // before the next field.
            writer.putPDU(new CompressedUnsigned16BitPDU(value.permissionList.size()));
            for (PermissionPDU permission : value.permissionList) {
                writer.putPDU(permission);
            }
        }
    }
}
