/*
 * Holds a session's duration together with the client-side and server-side permission maps, fixed
 * at construction; each getter returns the stored reference as given.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.security.permission.PermissionMap;

public class SessionResult {
    /**
     * Duration exactly as passed in; no unit or range is checked here.
     */
    private final int duration;
    private final PermissionMap clientPermission;
    private final PermissionMap serverPermissions;

    public SessionResult(int duration, PermissionMap clientPermission, PermissionMap serverPermissions) {
        this.duration = duration;
        this.clientPermission = clientPermission;
        this.serverPermissions = serverPermissions;
    }

    public int getDuration() {
        return duration;
    }

    public PermissionMap getClientPermission() {
        return clientPermission;
    }

    public PermissionMap getServerPermissions() {
        return serverPermissions;
    }
}
