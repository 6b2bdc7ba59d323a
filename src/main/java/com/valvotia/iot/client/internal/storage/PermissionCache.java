package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.iot.client.internal.PermissionGrantMap;

import java.util.List;

public interface PermissionCache {

    /* Permissions Cache */
    PermissionGrantMap getMyGrants(final byte sid);
    PermissionGrantMap getHisGrants(final byte sid);

    void grantMy(final byte sid, PermissionSet permissionSet, List<PermissionScope> scopes, final long expiration);
    void grantHis(final byte sid, PermissionSet permissionSet, List<PermissionScope> scopes, final long expiration);

    void clearMyGrants(final byte sid);
    void clearHisGrants(final byte sid);

    void addResponsePermissions(final OperationID opid, final PermissionSet permissionSet, final long expiration);
    PermissionSet getResponsePermissions(final OperationID opid);
}
