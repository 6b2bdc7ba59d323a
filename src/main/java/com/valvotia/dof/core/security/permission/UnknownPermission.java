/*
 * Holds a permission of an unrecognised type code, keeping the code and the raw data bytes so it
 * can be written out again unchanged. It grants nothing and is granted by nothing, and its
 * complement is empty. It converts to a DefaultPermissionPDU and to and from the text form
 * "<type:data>".
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.security.DefaultPermissionPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;

import java.util.Arrays;

public class UnknownPermission extends Permission {

    private final short type;
    private final byte[] data;

    public UnknownPermission(short type, byte[] data) {
        this.type = type;
        // The bytes are copied, so the caller's array can change afterwards without effect; a null
        // array fails with NullPointerException on data.length.
        this.data = Arrays.copyOf(data, data.length);
    }

    @Override
    public byte[] getData() {
        // A copy again, so callers cannot change the stored bytes.
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public boolean isAllowedBy(Permission permission) {
        // Always false, for any argument including null, so an unknown permission can never be
        // granted.
        return false;
    }

    @Override
    public boolean isAllowedBy(PermissionSet permissionSet) {
        return false;
    }

    @Override
    public boolean isIntersection(Permission permission) {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    @Override
    public boolean isExplicit() {
        return false;
    }

    @Override
    public PermissionSet getComplement() {
        return PermissionSet.create();
    }

    @Override
    public short getPermissionType() {
        return type;
    }

    @Override
    public int getAppid() {
        return 0;
    }

    @Override
    public PermissionPDU getPDU() {
        return new DefaultPermissionPDU(type, data);
    }

    @Override
    public PermissionSet normalize() {
        return PermissionSet.create(this);
    }

    public static class StringAdapter implements FormatStringAdapter<UnknownPermission> {

        @Override
        public UnknownPermission read(FormatStringReader reader) throws DOFIOException {
            if (reader.nextChar() != '<')
                throw new MalformedStringException("Permission must begin with <");
            // Any type code is accepted here, cut to 16 bits.
            short type = (short) reader.nextInt();
            if (reader.nextChar() != ':')
                throw new MalformedStringException("Permission must be deliminated by :");
            // The data body is parsed by the reader's handling for byte arrays, which must match
            // what write produces with putObject.
            byte[] data = reader.nextObject(byte[].class);
            if (reader.nextChar() != '>')
                throw new MalformedStringException("Permission must end with >");
            return new UnknownPermission(type, data);
        }

        @Override
        public void write(FormatStringWriter writer, UnknownPermission value) {
            writer.putChar('<')
                    .putInt(value.getPermissionType())
                    .putChar(':');
            writer.putObject(value.getData());
            writer.putChar('>');
        }
    }
}
