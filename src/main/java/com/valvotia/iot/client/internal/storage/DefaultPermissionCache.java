/*
 * Caches permission grants in two separate maps, "his" and "my", each keyed by a byte period, plus
 * permission sets tied to operation IDs with their own expiry times. Each grant call rebuilds the
 * period's PermissionGrantMap from the existing one and the new entry, then replaces it. The
 * getters return an empty map instead of null for an unknown period. Response permissions expire
 * lazily: an expired entry is dropped when it is read, and each add first sweeps out entries
 * already past their expiration.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.iot.client.internal.PermissionGrantMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Default in-memory implementation of the permission cache.
 */
public class DefaultPermissionCache implements PermissionCache {
    private static final int DEFAULT_TIME_TO_LIVE = 1000 * 60;

    private final ConcurrentMap<Byte, PermissionGrantMap> hisGrants = Maps.newConcurrentMap();
    private final ConcurrentMap<Byte, PermissionGrantMap> myGrants = Maps.newConcurrentMap();
    private final ConcurrentMap<OperationID, PermissionSet> responsePermissions = Maps.newConcurrentMap();
    private final ConcurrentMap<OperationID, Long> responseExpirations = Maps.newConcurrentMap();

    @Override
    public void grantHis(byte period, PermissionSet permissions, List<PermissionScope> scopes, long timeToLive) {
        grant(hisGrants, period, permissions, scopes, timeToLive);
    }

    @Override
    public void grantMy(byte period, PermissionSet permissions, List<PermissionScope> scopes, long timeToLive) {
        grant(myGrants, period, permissions, scopes, timeToLive);
    }

    private void grant(ConcurrentMap<Byte, PermissionGrantMap> grants, byte period, PermissionSet permissions,
                       List<PermissionScope> scopes, long timeToLive) {
        // timeToLive is added to the current clock in milliseconds, giving an absolute expiration
        // stored with the new entry.
        long expiration = System.currentTimeMillis() + timeToLive;

        PermissionGrantMap.Builder builder = new PermissionGrantMap.Builder();

        // Earlier grants for this period are copied into the builder first, so a new grant adds to
        // them rather than replacing them; the merged map is then stored in place of the old one.
        PermissionGrantMap existing = grants.get(period);
        if (existing != null) {
            builder.put(existing);
        }

        builder.put(permissions, scopes, expiration);

        grants.put(period, builder.build());
    }

    @Override
    public PermissionGrantMap getHisGrants(byte period) {
        PermissionGrantMap grantMap = hisGrants.get(period);

        if (grantMap == null) {
            grantMap = new PermissionGrantMap.Builder().build();
        }

        return grantMap;
    }

    @Override
    public PermissionGrantMap getMyGrants(byte period) {
        PermissionGrantMap grantMap = myGrants.get(period);

        if (grantMap == null) {
            grantMap = new PermissionGrantMap.Builder().build();
        }

        return grantMap;
    }

    @Override
    public void clearHisGrants(byte period) {
        hisGrants.remove(period);
    }

    @Override
    public void clearMyGrants(byte period) {
        myGrants.remove(period);
    }

    @Override
    public void addResponsePermissions(OperationID opid, PermissionSet permissions, long timeToLive) {
        long now = System.currentTimeMillis();
        // The sweep runs on every add, so entries that are never read again are still removed by a
        // later add.
        purgeExpiredResponsePermissions(now);
        // The expiration is written before the permissions. A reader that finds no expiration for
        // an opid treats its permissions as still valid.
        responseExpirations.put(opid, now + timeToLive);
        responsePermissions.put(opid, permissions);
    }

    @Override
    public PermissionSet getResponsePermissions(OperationID opid) {
        PermissionSet permissions = responsePermissions.get(opid);
        if (permissions == null) {
            return null;
        }

        Long expiration = responseExpirations.get(opid);
        // Expiry is inclusive: added at 10000 with timeToLive 5000, the entry is returned at 14999
        // and dropped at 15000. The two-argument removes delete only the values read here, so a
        // newer value put for the same opid in the meantime stays.
        if (expiration != null && expiration <= System.currentTimeMillis()) {
            responsePermissions.remove(opid, permissions);
            responseExpirations.remove(opid, expiration);
            return null;
        }

        return permissions;
    }

    private void purgeExpiredResponsePermissions(long now) {
        for (Map.Entry<OperationID, Long> entry : responseExpirations.entrySet()) {
            // The permissions are removed only when this conditional removal of the expiration
            // succeeds, so if an add has just replaced the expiration for that opid, its entry is
            // kept.
            if (entry.getValue() <= now && responseExpirations.remove(entry.getKey(), entry.getValue())) {
                responsePermissions.remove(entry.getKey());
            }
        }
    }

}
