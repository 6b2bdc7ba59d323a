/*
 * Models a key request and converts it to and from bytes. The nested Adapter reads one flag byte
 * and splits it into the login bit, the fixed-permission-set bit and the six low reserved bits. It
 * then reads the identity PDU, a one-byte nonce length with that many nonce bytes, and finally the
 * permission request PDU. Write emits the same fields in the same order. Equality and hashing both
 * encode the instance and compare the resulting bytes, so two objects are equal exactly when they
 * encode identically.
 */
package com.valvotia.dof.protocol.security;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

/**
 * Flags: L (0x80, login) | F (0x40, fixed permission set) | reserved (bits 5-0), then the identity,
 * the length-prefixed (one byte) nonce and the requested permissions.
 */
public class KeyRequestPDU extends ProtocolDataUnit {
    private static final int LOGIN = 0x80;
    private static final int FIXED_PERMISSION_SET = 0x40;
    /**
     * Mask for the six low flag bits. Read and write keep only these bits of reserved, so a
     * reserved value of 0x7F goes on the wire as 0x3F.
     */
    private static final int RESERVED = 0x3F;

    private final boolean isLogin;
    private final boolean isFixedPermissionSet;
    private final byte reserved;
    private final BaseCredentialFormatPDU identity;
    private final byte[] nonce;
    private final PermissionRequestPDU permissionSet;

    public KeyRequestPDU(boolean isLogin, boolean isFixedPermissionSet, byte reserved, BaseCredentialFormatPDU identity,
            byte[] nonce, PermissionRequestPDU permissionSet) {
        if (identity == null)
            throw new IllegalArgumentException("identity == null");
        // The nonce length is written as one unsigned byte, so 255 is the longest nonce that can
        // be encoded. An empty nonce is allowed and encodes as a single zero length byte.
        if (nonce == null || nonce.length > 0xFF)
            throw new IllegalArgumentException("nonce == null || nonce.length > 0xFF");
        if (permissionSet == null)
            throw new IllegalArgumentException("permissionSet == null");
        this.isLogin = isLogin;
        this.isFixedPermissionSet = isFixedPermissionSet;
        // Bits of reserved outside 0x3F are kept in this object, but the adapter's write drops
        // them.
        this.reserved = reserved;
        this.identity = identity;
        // The array is stored as passed, and getNonce returns that same array, so changing it
        // later changes what write emits.
        this.nonce = nonce;
        this.permissionSet = permissionSet;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public boolean isFixedPermissionSet() {
        return isFixedPermissionSet;
    }

    public byte getReserved() {
        return reserved;
    }

    public BaseCredentialFormatPDU getIdentity() {
        return identity;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public PermissionRequestPDU getPermissionSet() {
        return permissionSet;
    }

    @Override
    public int hashCode() {
        // The hash is taken over the encoded bytes, which keeps it consistent with equals; each
        // call encodes the PDU again.
        return Arrays.hashCode(this.toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && obj instanceof KeyRequestPDU) {
            KeyRequestPDU pdu = (KeyRequestPDU) obj;
            result = Arrays.equals(this.toBytes(), pdu.toBytes());
        }
        return result;
    }

    @Override
    public String toString() {
        return "KeyRequestPDU{" +
                "isLogin=" + isLogin +
                ", isFixedPermissionSet=" + isFixedPermissionSet +
                ", reserved=" + reserved +
                ", identity=" + identity +
                ", nonce=" + Arrays.toString(nonce) +
                ", permissionSet=" + permissionSet +
                '}';
    }

    /**
     * Wraps the bytes in a PacketReader and decodes a single KeyRequestPDU through nextPDU;
     * malformed input surfaces as BinaryFormatException.
     */
    public static KeyRequestPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(KeyRequestPDU.class);
    }

    public static class Adapter implements PDUAdapter<KeyRequestPDU> {
        @Override
        public KeyRequestPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // The flag byte is read unsigned (0-255) so the masks test the intended bits. For
            // example, 0xC5 gives login true, fixed set true and reserved 0x05.
            int flags = reader.nextUnsignedByte();
            boolean isLogin = (flags & LOGIN) != 0;
            boolean isFixedPermissionSet = (flags & FIXED_PERMISSION_SET) != 0;
            byte reserved = (byte) (flags & RESERVED);
            BaseCredentialFormatPDU identity = reader.nextPDU(BaseCredentialFormatPDU.class);
            // The length byte is read first and used directly as the byte count, so a length of 0
            // yields an empty nonce. Its 0-255 range always passes the constructor's length check.
            byte[] nonce = reader.nextBytes(reader.nextUnsignedByte());
            PermissionRequestPDU permissionSet = reader.nextPDU(PermissionRequestPDU.class);
            return new KeyRequestPDU(isLogin, isFixedPermissionSet, reserved, identity, nonce, permissionSet);
        }

        @Override
        public void write(PacketWriter writer, KeyRequestPDU value) {
            // Rebuilds the flag byte by OR-ing the bits together: login true, fixed set false and
            // reserved 0x05 give 0x85.
            writer.putByte((value.isLogin ? LOGIN : 0) | (value.isFixedPermissionSet ? FIXED_PERMISSION_SET : 0) | (value.reserved & RESERVED));
            writer.putPDU(value.identity);
            // The length goes out before the bytes, which is the order read expects.
            writer.putByte(value.nonce.length);
            writer.putBytes(value.nonce);
            writer.putPDU(value.permissionSet);
        }
    }
}
