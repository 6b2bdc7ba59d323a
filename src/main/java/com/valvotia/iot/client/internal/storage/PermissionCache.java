/*
 * Declares a cache of permission grants kept in two parallel groups, my and his. Each group is
 * keyed by a byte period and filled with a PermissionSet, its scopes and a time to live. The cache
 * also maps operation ids to response permission sets, each with its own time to live.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.iot.client.internal.PermissionGrantMap;

import java.util.List;

public interface PermissionCache {

    /* Permissions Cache */
    PermissionGrantMap getMyGrants(final byte period);
    PermissionGrantMap getHisGrants(final byte period);

    void grantMy(final byte period, PermissionSet permissionSet, List<PermissionScope> scopes, final long timeToLive);
    void grantHis(final byte period, PermissionSet permissionSet, List<PermissionScope> scopes, final long timeToLive);

    void clearMyGrants(final byte period);
    void clearHisGrants(final byte period);

    void addResponsePermissions(final OperationID opid, final PermissionSet permissionSet, final long timeToLive);
    PermissionSet getResponsePermissions(final OperationID opid);
}
