/*
 * Grants tunnelling for one domain, named by a non-negative RDID, or for every domain through the
 * TUNNEL_ALL value. A tunnel permission is allowed only by another tunnel permission with the same
 * RDID or by one holding the all value. It maps to a DPP tunnel-domain PDU carrying the RDID as a
 * compressed unsigned 32-bit value, and StringAdapter reads and writes "<type:rdid>", with '*' for
 * the all value.
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.dpp.TunnelDomainPermissionPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

public class TunnelPermission extends Permission {

    // Sentinel RDID that grants tunnelling to every domain.
    public static final TunnelPermission TUNNEL_ALL = new TunnelPermission(1073741823);

    /**
     * Never negative, as the constructor enforces.
     */
    private final int rdid;

    private TunnelPermission(int rdid) {
        if (rdid < 0) {
            throw new IllegalArgumentException("rdid < 0");
        }
        this.rdid = rdid;
    }

    public int getRDID() {
        return rdid;
    }

    public boolean isAll() {
        // Compares values, so any instance made with the sentinel RDID, through create or the
        // string reader, counts as all.
        return rdid == TUNNEL_ALL.getRDID();
    }

    @Override
    public boolean isAllowedBy(Permission permission) {
        if (permission == null) {
            return false;
        } else if (permission.getPermissionType() == Permission.TUNNEL_DOMAIN) {
            // Example: RDID 5 is allowed by TUNNEL_ALL or by RDID 5 but not by RDID 6, and
            // TUNNEL_ALL is not allowed by RDID 5, since only the argument's all flag is checked.
            TunnelPermission tunnel = (TunnelPermission) permission;
            if (tunnel.isAll()) {
                return true;
            } else {
                return rdid == tunnel.getRDID();
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isAllowedBy(PermissionSet permissionSet) {
        // Any one granting member is enough, and an empty set gives false.
        for (Permission p : permissionSet) {
            if (isAllowedBy(p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isIntersection(Permission permission) {
        // Tests both directions, so RDID 5 and TUNNEL_ALL intersect because the first is allowed
        // by the second.
        return permission != null && (isAllowedBy(permission) || permission.isAllowedBy(this));
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

    @Override
    public boolean isExplicit() {
        return false;
    }

    @Override
    public PermissionSet getComplement() {
        // The complement is a set holding only this permission.
        return PermissionSet.create(this);
    }

    @Override
    public short getPermissionType() {
        return TUNNEL_DOMAIN;
    }

    @Override
    public int getAppid() {
        return Appids.DPPv2;
    }

    @Override
    public PermissionPDU getPDU() {
        return new TunnelDomainPermissionPDU(new CompressedUnsigned32BitPDU(rdid));
    }

    @Override
    public PermissionSet normalize() {
        return PermissionSet.create(this);
    }

    public static TunnelPermission create(int rdid) {
        return new TunnelPermission(rdid);
    }

    public static class StringAdapter implements FormatStringAdapter<TunnelPermission> {

        @Override
        public TunnelPermission read(FormatStringReader reader) throws DOFIOException {
            if (reader.nextChar() != '<')
                throw new MalformedStringException("Permission must begin with <");
            if ((short) reader.nextInt() != Permission.TUNNEL_DOMAIN)
                throw new MalformedStringException("Type is not TUNNEL_DOMAIN");
            if (reader.nextChar() != ':')
                throw new MalformedStringException("Permission must be deliminated by :");
            // RDID
            int rdid;
            // Peeking leaves the first digit unread for nextInt when no '*' is present.
            if (reader.peekChar() == '*') {
                reader.nextChar();
                rdid = TunnelPermission.TUNNEL_ALL.getRDID();
            } else {
                // A negative number gets past this step and reaches the constructor, which throws
                // IllegalArgumentException instead of MalformedStringException.
                rdid = reader.nextInt();
            }
            if (reader.nextChar() != '>')
                throw new MalformedStringException("Permission must end with >");
            // A new instance is built even for '*', and isAll still holds for it because it
            // compares by value.
            return new TunnelPermission(rdid);
        }

        @Override
        public void write(FormatStringWriter writer, TunnelPermission value) {
            writer.putChar('<')
                    .putInt(value.getPermissionType())
                    .putChar(':');
            // Write RDID
            if (value.isAll()) {
                // Writing the sentinel as '*' lets read map it back to the same RDID.
                writer.putChar('*');
            } else {
                writer.putInt(value.getRDID());
            }
            writer.putChar('>');
        }
    }
}
