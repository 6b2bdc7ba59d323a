/*
 * Stores the client's local register states in two concurrent maps, one by operation ID and one by
 * the object ID, interface ID and event item ID. put fills the item-key map first and then the
 * operation map. cancel removes by item key and uses the removed state's operation ID to clear the
 * other map. getExpiring and getAll read the operation map, while getAll with a binding scans the
 * item-key map.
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

public class DefaultLocalRegisterStorage implements LocalRegisterStorage {
    private final Map<OperationID, LocalRegisterState> registersByOpid = Maps.newConcurrentMap();
    private final Map<RegisterKey, LocalRegisterState> registersByKey = Maps.newConcurrentMap();

    @Override
    public void put(LocalRegisterState state) {
        // The item ID comes from the registered event, so one object and interface pair can hold a
        // separate state for each event.
        RegisterKey key = new RegisterKey(state.getOid(), state.getIid(), state.getEvent().getItemID());
        registersByKey.put(key, state);
        registersByOpid.put(state.getOpid(), state);
    }

    @Override
    public LocalRegisterState get(OperationID opid) {
        return registersByOpid.get(opid);
    }

    @Override
    public LocalRegisterState get(ObjectID oid, InterfaceID iid, int itemID) {
        RegisterKey key = new RegisterKey(oid, iid, itemID);
        return registersByKey.get(key);
    }

    @Override
    public LocalRegisterState cancel(ObjectID oid, InterfaceID iid, int itemID) {
        RegisterKey key = new RegisterKey(oid, iid, itemID);
        // Only a state found under the item key is removed from the operation map; an unknown key
        // returns null and changes nothing.
        LocalRegisterState state = registersByKey.remove(key);
        if (state != null) {
            registersByOpid.remove(state.getOpid());
        }
        return state;
    }

    @Override
    public Set<LocalRegisterState> getExpiring(long expiresWithin) {
        Set<LocalRegisterState> registerStateSet = new HashSet<>();
        for (LocalRegisterState state : registersByOpid.values()) {
            // Strict test, with now read for each state: with now at 2000 and expiresWithin 1000,
            // an expiration of 2999 is included and 3000 is not.
            if (state.getExpiration() < (System.currentTimeMillis() + expiresWithin)) {
                registerStateSet.add(state);
            }
        }
        return registerStateSet;
    }

    @Override
    public Set<LocalRegisterState> getAll() {
        return new HashSet<>(registersByOpid.values());
    }

    @Override
    public Set<LocalRegisterState> getAll(Binding binding) {
        Set<LocalRegisterState> registerStates = new HashSet<>();

        // Each key is checked with equals on object and interface ID, so every event registered on
        // exactly that pair is returned, whatever its item ID.
        for (RegisterKey key : registersByKey.keySet()) {
            if (binding.getOid().equals(key.getOid())
                    && binding.getIid().equals(key.getIid())) {
                registerStates.add(registersByKey.get(key));
            }
        }

        return registerStates;
    }


    /**
     * The constructor is private, so keys can only be built inside the storage, though the type
     * and its getters are visible outside it.
     */
    public static class RegisterKey {
        private final ObjectID oid;
        private final InterfaceID iid;
        private final int itemID;

        private RegisterKey(ObjectID oid, InterfaceID iid, int itemID) {
            this.oid = oid;
            this.iid = iid;
            this.itemID = itemID;
        }

        public ObjectID getOid() {
            return oid;
        }

        public InterfaceID getIid() {
            return iid;
        }

        public int getItemID() {
            return itemID;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RegisterKey that = (RegisterKey) o;

            if (itemID != that.itemID) return false;
            // Null object or interface IDs are allowed here: two nulls in the same position are
            // equal, and a null hashes as zero.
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
