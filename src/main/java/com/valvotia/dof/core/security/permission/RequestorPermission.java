/*
 * Models the requestor role as one stateless permission, shared through INSTANCE. Checks against
 * another permission look at its type code and, for either kind of binding permission, at its
 * action flags; the set check simply loops over the single check. It converts to an OAP requestor
 * PDU and to and from the text form "<type>" through StringAdapter.
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.oap.RequestorPermissionPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;

public class RequestorPermission extends Permission {

    /**
     * No method reads instance state, so this single object serves every use, and
     * StringAdapter.read hands back this object rather than building a new one.
     */
    public static final RequestorPermission INSTANCE = new RequestorPermission();

    @Override
    public boolean isAllowedBy(Permission permission) {
        // A null permission grants nothing.
        if (permission == null) {
            return false;
        } else if (permission.getPermissionType() == Permission.REQUESTOR) {
            return true;
        } else if (permission.getPermissionType() == Permission.BINDING) {
            // The cast depends on the BINDING type code coming only from a BindingPermission; any
            // one of read, write, execute or session grants requestor access, so a binding
            // permission holding PROVIDE alone does not.
            BindingPermission bindingPermission = (BindingPermission) permission;
            return bindingPermission.isRead() || bindingPermission.isWrite() ||
                    bindingPermission.isExecute() || bindingPermission.isSession();
        } else if (permission.getPermissionType() == Permission.BINDING_WITHOUT_WILDCARDS) {
            SimpleBindingPermission bindingPermission = (SimpleBindingPermission) permission;
            return bindingPermission.isRead() || bindingPermission.isWrite() ||
                    bindingPermission.isExecute() || bindingPermission.isSession();
        } else {
            return false;
        }
    }

    @Override
    public boolean isAllowedBy(PermissionSet permissionSet) {
        if (permissionSet == null) {
            return false;
        } else {
            // One granting member is enough; an empty set yields false.
            for (Permission permission : permissionSet) {
                if (isAllowedBy(permission)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean isIntersection(Permission permission) {
        // Tests both directions, so the result is true when either side grants the other.
        return permission != null && (isAllowedBy(permission) || permission.isAllowedBy(this));
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

    @Override
    public boolean isExplicit() {
        return true;
    }

    @Override
    public PermissionSet getComplement() {
        // The complement of the requestor role is the provider role, given as its shared
        // singleton.
        return PermissionSet.create(
                ProviderPermission.INSTANCE
        );
    }

    @Override
    public short getPermissionType() {
        return REQUESTOR;
    }

    @Override
    public int getAppid() {
        return Appids.OAPv1;
    }

    @Override
    public PermissionPDU getPDU() {
        return new RequestorPermissionPDU();
    }

    @Override
    public PermissionSet normalize() {
        return PermissionSet.create(this);
    }

    public static class StringAdapter implements FormatStringAdapter<RequestorPermission> {

        @Override
        public RequestorPermission read(FormatStringReader reader) throws DOFIOException {
            if (reader.nextChar() != '<')
                throw new MalformedStringException("Permission must begin with <");
            // The parsed integer is cut to 16 bits before it is compared with the short type code.
            if ((short) reader.nextInt() != Permission.REQUESTOR)
                throw new MalformedStringException("Type is not REQUESTOR");
            if (reader.nextChar() != '>')
                throw new MalformedStringException("Permission must end with >");
            return RequestorPermission.INSTANCE;
        }

        @Override
        public void write(FormatStringWriter writer, RequestorPermission value) {
            // Writes "<", the type code and ">" with no colon or body, which is exactly what read
            // expects back.
            writer.putChar('<')
                    .putInt(value.getPermissionType())
                    .putChar('>');
        }
    }
}
