/*
 * Indexes the client's local provide states four ways: by operation ID, by exact binding of
 * interface and object ID, and in lists per interface ID and per object ID. The lists let
 * getMatching answer a binding with a broadcast object ID or a wildcard interface ID without
 * scanning every state. Each plain HashMap is guarded by synchronizing on that map itself. put and
 * cancel take these locks one at a time, so a concurrent reader can briefly see a state in some
 * indexes but not in others. cancel relies on put having added every state to both lists.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultLocalProvideStorage implements LocalProvideStorage {
    private final Map<OperationID, LocalProvideState> providesByOpid = new HashMap<>();
    private final Map<Binding, LocalProvideState> providesByBinding = new HashMap<>();
    private final Map<InterfaceID, List<LocalProvideState>> providesByIID = new HashMap<>();
    private final Map<ObjectID, List<LocalProvideState>> providesByOID = new HashMap<>();

    @Override
    public void put(LocalProvideState state) {
        if (state == null) {
            // A null state is rejected before any index is touched, so no index is left partly
            // updated.
            throw new IllegalArgumentException("state == null");
        }

        // Binding.create takes the interface ID first and the object ID second; get and cancel
        // build their lookups in the same order, so the indexes agree.
        Binding binding = Binding.create(state.getInterfaceDefinition().getIID(), state.getObjectID());

        synchronized (providesByOpid) {
            providesByOpid.put(state.getOpid(), state);
        }

        synchronized (providesByBinding) {
            providesByBinding.put(binding, state);
        }

        synchronized (providesByIID) {
            // The per-interface list is created on first use; the same is done below for object
            // IDs.
            if (!providesByIID.containsKey(binding.getIid())) {
                providesByIID.put(binding.getIid(), new ArrayList<LocalProvideState>());
            }
            providesByIID.get(binding.getIid()).add(state);
        }

        synchronized (providesByOID) {
            if (!providesByOID.containsKey(binding.getOid())) {
                providesByOID.put(binding.getOid(), new ArrayList<LocalProvideState>());
            }
            providesByOID.get(binding.getOid()).add(state);
        }
    }

    @Override
    public LocalProvideState get(OperationID opid) {
        synchronized (providesByOpid) {
            return providesByOpid.get(opid);
        }
    }

    @Override
    public LocalProvideState get(ObjectID oid, InterfaceID iid) {
        synchronized (providesByBinding) {
            return providesByBinding.get(Binding.create(iid, oid));
        }
    }

    @Override
    public Set<LocalProvideState> getMatching(Binding binding) {
        Set<LocalProvideState> matching = new HashSet<>();
        // A broadcast object ID or a wildcard interface ID matches any value in that position.
        if (binding.getOid().isBroadcast() && binding.getIid().isWildcard()) {
            synchronized (providesByBinding) {
                matching.addAll(providesByBinding.values());
            }
        } else if (binding.getOid().isBroadcast()) {
            synchronized (providesByIID) {
                List<LocalProvideState> list = providesByIID.get(binding.getIid());
                if (list != null) {
                    matching.addAll(list);
                }
            }
        } else if (binding.getIid().isWildcard()) {
            synchronized (providesByOID) {
                List<LocalProvideState> list = providesByOID.get(binding.getOid());
                if (list != null) {
                    matching.addAll(list);
                }
            }
        } else {
            // Neither position is open, so at most one state is returned, the one stored under
            // exactly this binding.
            synchronized (providesByBinding) {
                LocalProvideState exact = providesByBinding.get(binding);
                if (exact != null) {
                    matching.add(exact);
                }
            }
        }
        // Results are copied into a new set, so the caller can keep using it after the locks are
        // released.
        return matching;
    }

    @Override
    public LocalProvideState cancel(ObjectID oid, InterfaceID iid) {
        LocalProvideState state;

        synchronized (providesByBinding) {
            // Only a state found under the exact binding is cleaned out of the other indexes;
            // otherwise null is returned and nothing else changes.
            state = providesByBinding.remove(Binding.create(iid, oid));
        }

        if (state != null) {
            List<LocalProvideState> localProvideStates;
            synchronized (providesByIID) {
                // The list is fetched without a null check because put added this state to it.
                // Empty lists are removed so later lookups do not find an empty entry for an
                // interface or object ID that no longer has a provide.
                localProvideStates = providesByIID.get(iid);
                localProvideStates.remove(state);
                if (localProvideStates.isEmpty()) {
                    providesByIID.remove(iid);
                }
            }

            synchronized (providesByOID) {
                localProvideStates = providesByOID.get(oid);
                localProvideStates.remove(state);
                if (localProvideStates.isEmpty()) {
                    providesByOID.remove(oid);
                }
            }

            synchronized (providesByOpid) {
                providesByOpid.remove(state.getOpid());
            }
        }

        return state;
    }

    @Override
    public Set<LocalProvideState> getExpiring(int expiresWithin) {
        Set<LocalProvideState> expiring = new HashSet<>();
        synchronized (providesByBinding) {
            for (LocalProvideState state : providesByBinding.values()) {
                // A state counts as expiring when its expiration is earlier than now plus
                // expiresWithin, with now read again for each state.
                if (state.getExpiration() < (System.currentTimeMillis() + expiresWithin)) {
                    expiring.add(state);
                }
            }
        }
        return expiring;
    }
}
