/*
 * Stores local subscribe states in two concurrent maps, one by operation ID and one by the object
 * ID, interface ID and property item ID. put writes the item-key map and then the operation map.
 * cancel removes by item key and uses the removed state's operation ID to drop its entry from the
 * operation map. getExpiring and getAll read the operation map, and getAll with a binding scans
 * the item-key map for one object and interface pair.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultLocalSubscribeStorage implements LocalSubscribeStorage {
    private final Map<OperationID, LocalSubscribeState> subscribesByOpid = Maps.newConcurrentMap();
    private final Map<SubscribeKey, LocalSubscribeState> subscribesByKey = Maps.newConcurrentMap();

    @Override
    public void put(LocalSubscribeState state) {
        // The item ID comes from the subscribed property, so each property on an object and
        // interface has its own state, and a repeated put for it replaces the earlier one in this
        // map.
        SubscribeKey key = new SubscribeKey(state.getOid(), state.getIid(), state.getProperty().getItemID());
        subscribesByKey.put(key, state);
        subscribesByOpid.put(state.getOpid(), state);
    }

    @Override
    public LocalSubscribeState get(OperationID opid) {
        return subscribesByOpid.get(opid);
    }

    @Override
    public LocalSubscribeState get(ObjectID oid, InterfaceID iid, int itemID) {
        SubscribeKey key = new SubscribeKey(oid, iid, itemID);
        return subscribesByKey.get(key);
    }

    @Override
    public LocalSubscribeState cancel(ObjectID oid, InterfaceID iid, int itemID) {
        SubscribeKey key = new SubscribeKey(oid, iid, itemID);
        // A key that is not stored returns null and leaves the operation map unchanged.
        LocalSubscribeState state = subscribesByKey.remove(key);
        if (state != null) {
            subscribesByOpid.remove(state.getOpid());
        }
        return state;
    }

    @Override
    public Set<LocalSubscribeState> getExpiring(long expiresWithin) {
        Set<LocalSubscribeState> subscribeStateSet = new HashSet<>();
        for (LocalSubscribeState state : subscribesByOpid.values()) {
            // The clock is read for each state and the comparison is strict: with now at 500 and
            // expiresWithin 100, an expiration of 599 is returned but 600 is not.
            if (state.getExpiration() < (System.currentTimeMillis() + expiresWithin)) {
                subscribeStateSet.add(state);
            }
        }
        return subscribeStateSet;
    }

    @Override
    public Set<LocalSubscribeState> getAll() {
        return new HashSet<>(subscribesByOpid.values());
    }

    @Override
    public Set<LocalSubscribeState> getAll(Binding binding) {
        Set<LocalSubscribeState> subscribeStates = new HashSet<>();

        // Keys are matched on object and interface ID with equals, so every subscribed property of
        // exactly that pair is collected, whatever its item ID.
        for (SubscribeKey key : subscribesByKey.keySet()) {
            if (binding.getOid().equals(key.getObjectID()) &&
                    binding.getIid().equals(key.getInterfaceID())) {
                subscribeStates.add(subscribesByKey.get(key));
            }
        }

        return subscribeStates;
    }

    /**
     * Key for the item-key map; null IDs are tolerated, as two nulls in the same position compare
     * equal and a null hashes as zero.
     */
    private static class SubscribeKey {
        private final ObjectID oid;
        private final InterfaceID iid;
        private final int itemID;

        private SubscribeKey(ObjectID oid, InterfaceID iid, int itemID) {
            this.oid = oid;
            this.iid = iid;
            this.itemID = itemID;
        }

        public ObjectID getObjectID() {
            return oid;
        }

        public InterfaceID getInterfaceID() {
            return iid;
        }

        public int getItemID() {
            return itemID;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SubscribeKey that = (SubscribeKey) o;

            if (itemID != that.itemID) return false;
            if (oid != null ? !oid.equals(that.oid) : that.oid != null) return false;
            return iid != null ? iid.equals(that.iid) : that.iid == null;
        }

        @Override
        public int hashCode() {
            int result = (oid != null ? oid.hashCode() : 0);
            result = 31 * result + (iid != null ? iid.hashCode() : 0);
            result = 31 * result + itemID;
            return result;
        }
    }
}
