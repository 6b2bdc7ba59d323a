/*
 * Represents a permission that carries nothing but its type code 0x82, and converts it to and from
 * that code. The nested Adapter decodes by reading one compressed unsigned 16-bit value and
 * rejecting any other code, and encodes by writing that same value. fromBytes hands raw bytes to a
 * PacketReader, which returns an instance of this class. Equality and hashing both work from the
 * serialized bytes.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.PermissionPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * A PDU for the <tt>Provider Permission</tt> permission type.
 */
public class ProviderPermissionPDU extends PermissionPDU {

    /** The permission type. */
    public static final short PERMISSION_TYPE = 0x82;

    /*
     * Inherited docs.
     */
    @Override
    public short getPermissionType() {
        return PERMISSION_TYPE;
    }

    /*
     * Inherited docs.
     */
    @Override
    public byte[] getData() {
        // No payload follows the type code, so the data part is an empty array.
        return new byte[0];
    }

    @Override
    public int hashCode() {
        // Hashes the serialized form so that it stays consistent with equals, which compares the
        // same bytes.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null && (obj instanceof ProviderPermissionPDU)) {
            ProviderPermissionPDU other = (ProviderPermissionPDU) obj;
            // Instances are compared by their encoded bytes rather than by identity.
            result = Arrays.equals(toBytes(), other.toBytes());
        }
        return result;
    }

    /**
     * Instantiate a new ProviderPermissionPDU from its byte-array
     * representation.
     * 
     * @param bytes
     *            the byte-array.
     * @return The new instance of ProviderPermissionPDU.
     * @throws BinaryFormatException
     *             if some problem happens during the processing of the bytes
     *             that represent this PDU.
     */
    public static ProviderPermissionPDU fromBytes(byte[] bytes)
            throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(ProviderPermissionPDU.class);
    }

    public static class Adapter implements PDUAdapter<ProviderPermissionPDU> {

        @Override
        public ProviderPermissionPDU read(PacketReader reader, PDUContext context)
                throws DOFIOException {
            CompressedUnsigned16BitPDU permissionType = reader.nextCompressedUnsigned16Bit();
            // A decoded code other than 0x82 means the bytes hold a different permission type, so
            // decoding stops with an exception instead of returning this class.
            if (permissionType.getValue() != PERMISSION_TYPE) {
                throw new MalformedBinaryException("Invalid permission type");
            }
            return new ProviderPermissionPDU();
        }

        @Override
        public void write(PacketWriter writer, ProviderPermissionPDU pdu) {
            // Only the type code is written, matching read, which consumes exactly one compressed
            // value.
            writer.putPDU(new CompressedUnsigned16BitPDU(PERMISSION_TYPE));
        }

    }

}
