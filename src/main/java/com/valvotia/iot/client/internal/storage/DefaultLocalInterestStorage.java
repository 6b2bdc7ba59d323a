/*
 * Keeps the client's local interest states in two concurrent indexes, one by operation ID and one
 * by the object ID, interface ID and interest level triple, so callers can find a state either
 * way. put writes the triple index first and then the operation index. cancel works from the
 * triple: it removes that entry and then uses the removed state's operation ID to drop the other
 * one. getExpiring and getAll read only the triple index and return new sets.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultLocalInterestStorage implements LocalInterestStorage {
    private final Map<OperationID, LocalInterestState> interestsByOpid = Maps.newConcurrentMap();
    private final Map<InterestKey, LocalInterestState> interests = Maps.newConcurrentMap();

    @Override
    public void put(LocalInterestState state) {
        // The key is built from the state's own fields, so a later put for the same object,
        // interface and level replaces the earlier entry in this index.
        InterestKey key = new InterestKey(state.getOid(), state.getIid(), state.getLevel());
        interests.put(key, state);
        interestsByOpid.put(state.getOpid(), state);
    }

    @Override
    public LocalInterestState get(OperationID opid) {
        return interestsByOpid.get(opid);
    }

    @Override
    public LocalInterestState get(ObjectID oid, InterfaceID iid, InterestLevel level) {
        return interests.get(new InterestKey(oid, iid, level));
    }

    @Override
    public LocalInterestState cancel(ObjectID oid, InterfaceID iid, InterestLevel level) {
        // A triple that is not stored returns null and leaves the operation index untouched.
        LocalInterestState state = interests.remove(new InterestKey(oid, iid, level));
        if (state != null) {
            interestsByOpid.remove(state.getOpid());
        }
        return state;
    }

    @Override
    public Set<LocalInterestState> getExpiring(int expiresWithin) {
        Set<LocalInterestState> expiring = new HashSet<>();
        for (LocalInterestState state : interests.values()) {
            // The clock is read again for each state, and the test is strict: with now at 1000 and
            // expiresWithin 500, an expiration of 1499 is included but 1500 is not.
            if (state.getExpiration() < (System.currentTimeMillis() + expiresWithin)) {
                expiring.add(state);
            }
        }
        return expiring;
    }

    @Override
    public Set<LocalInterestState> getAll() {
        return new HashSet<>(interests.values());
    }

    /**
     * Value key for the triple index; oid, iid and level must be non-null, since equals and
     * hashCode call methods on them without checks.
     */
    private static class InterestKey {
        private final ObjectID oid;
        private final InterfaceID iid;

        private final InterestLevel level;

        public InterestKey(ObjectID oid, InterfaceID iid, InterestLevel level) {
            this.oid = oid;
            this.iid = iid;
            this.level = level;
        }

        public ObjectID getOid() {
            return oid;
        }

        public InterfaceID getIid() {
            return iid;
        }

        public InterestLevel getLevel() {
            return level;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InterestKey that = (InterestKey) o;

            // Level is compared by reference, while the two IDs use equals.
            return oid.equals(that.oid) && iid.equals(that.iid) && level == that.level;
        }

        @Override
        public int hashCode() {
            int result = oid.hashCode();
            result = 31 * result + iid.hashCode();
            result = 31 * result + level.hashCode();
            return result;
        }
    }
}
