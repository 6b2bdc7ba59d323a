/*
 * Keeps the remote interest, provide, subscribe and register operations known to this client, each
 * kind in its own concurrent map keyed by opid, plus a time-ordered expiration set and a
 * per-source index of opids guarded by that kind's monitor. The put methods fill all three
 * structures. cancel and sourceLost swap in a flagged copy with a short new deadline and add a
 * second expiration key, leaving the old key in place. getExpiredInterests and getExpiredProvides
 * pop keys whose time has passed and drop a state only when its current expiration time has also
 * passed, pruning the source index as entries leave. Lookups such as getSubscribes,
 * getPrimaryProvide and isInterest skip states flagged cancelled or source lost.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.SourceID;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DefaultRemoteOperationStorage implements RemoteOperationStorage {
    /**
     * Milliseconds a cancelled operation is kept, added to System.currentTimeMillis() in cancel,
     * so a cancel at 10_000 gets a deadline of 15_000.
     */
    private static final int CANCEL_RETAIN_TIME = 5 * 1000;
    /**
     * Milliseconds an operation is kept after sourceLost; a call at 10_000 gives a deadline of
     * 26_000.
     */
    private static final int SOURCE_LOST_TIME = 16 * 1000;

    /**
     * Current provide state per opid; the map is concurrent, so readers and the put, cancel and
     * remove paths touch it without taking provideMonitor.
     */
    private final Map<OperationID, ProvideState> provides = Maps.newConcurrentMap();
    /**
     * Keys ordered by expiration time, then by opid hash code. One opid can hold several keys here
     * at once, since cancel and sourceLost add a new key without removing the old one.
     */
    private final SortedSet<OperationExpirationKey> provideExpirationSet = new TreeSet<>();
    /**
     * Opids per source ID, used by getProvidesBySid and cancelAll; a source's entry is removed
     * once its set becomes empty.
     */
    private final Map<SourceID, Set<OperationID>> providesBySource = new HashMap<>();
    /**
     * Guards provideExpirationSet and providesBySource, because neither TreeSet nor HashMap is
     * thread safe on its own.
     */
    private final Object provideMonitor = new Object();

    /**
     * The interest, subscribe and register fields below mirror the provide fields: a concurrent
     * state map, an expiration set, a source index and the monitor guarding the last two.
     */
    private final Map<OperationID, InterestState> interests = Maps.newConcurrentMap();
    private final SortedSet<OperationExpirationKey> interestExpirationSet = new TreeSet<>();
    private final Map<SourceID, Set<OperationID>> interestsBySource = new HashMap<>();
    private final Object interestMonitor = new Object();

    private final Map<OperationID, SubscribeState> subscribes = Maps.newConcurrentMap();
    private final SortedSet<OperationExpirationKey> subscribeExpirationSet = new TreeSet<>();
    private final Map<SourceID, Set<OperationID>> subscribesBySource = new HashMap<>();
    private final Object subscribeMonitor = new Object();

    private final Map<OperationID, RegisterState> registers = Maps.newConcurrentMap();
    private final SortedSet<OperationExpirationKey> registerExpirationSet = new TreeSet<>();
    private final Map<SourceID, Set<OperationID>> registersBySource = new HashMap<>();
    private final Object registerMonitor = new Object();


    /**
     * Stores the interest and indexes it by expiration time and by the source ID taken from its
     * opid. The map write happens before the lock is taken, so a concurrent reader can see the
     * state before it is indexed. Putting the same opid again replaces the map entry and adds a
     * further key if the expiration differs; the source set ignores the duplicate opid.
     */
    @Override
    public void putInterest(InterestState interest) {
        interests.put(interest.getOpid(), interest);
        synchronized (interestMonitor) {
            interestExpirationSet.add(new OperationExpirationKey(interest.getOpid(), interest.getExpirationTime()));

            SourceID sid = interest.getOpid().getSourceID();
            // Creates the source's set on first use so the add below never dereferences null.
            if (!interestsBySource.containsKey(sid)) {
                interestsBySource.put(sid, new HashSet<>());
            }

            interestsBySource.get(sid).add(interest.getOpid());
        }
    }

    /**
     * Same steps as putInterest, applied to the provide structures under provideMonitor.
     */
    @Override
    public void putProvide(ProvideState provide) {
        provides.put(provide.getOpid(), provide);
        synchronized (provideMonitor) {
            provideExpirationSet.add(new OperationExpirationKey(provide.getOpid(), provide.getExpirationTime()));

            SourceID sid = provide.getOpid().getSourceID();
            if (!providesBySource.containsKey(sid)) {
                providesBySource.put(sid, new HashSet<>());
            }

            providesBySource.get(sid).add(provide.getOpid());
        }
    }

    /**
     * Same steps as putInterest, applied to the subscribe structures.
     */
    @Override
    public void putSubscribe(SubscribeState subscribe) {
        subscribes.put(subscribe.getOpid(), subscribe);
        synchronized (subscribeMonitor) {
            subscribeExpirationSet.add(new OperationExpirationKey(subscribe.getOpid(), subscribe.getExpirationTime()));

            SourceID sid = subscribe.getOpid().getSourceID();
            if (!subscribesBySource.containsKey(sid)) {
                subscribesBySource.put(sid, new HashSet<>());
            }

            subscribesBySource.get(sid).add(subscribe.getOpid());
        }
    }

    /**
     * Same steps as putInterest, applied to the register structures.
     */
    @Override
    public void putRegister(RegisterState register) {
        registers.put(register.getOpid(), register);
        synchronized (registerMonitor) {
            registerExpirationSet.add(new OperationExpirationKey(register.getOpid(), register.getExpirationTime()));

            SourceID sid = register.getOpid().getSourceID();
            if (!registersBySource.containsKey(sid)) {
                registersBySource.put(sid, new HashSet<>());
            }

            registersBySource.get(sid).add(register.getOpid());
        }
    }

    /**
     * Replaces only the stored state; no expiration key or source entry is added or changed.
     */
    @Override
    public void changeSubscribeState(SubscribeState state) {
        subscribes.put(state.getOpid(), state);
    }

    /**
     * Like changeSubscribeState, only the register map entry is replaced.
     */
    @Override
    public void changeRegisterState(RegisterState state) {
        registers.put(state.getOpid(), state);
    }

    /**
     * Returns null when the opid is unknown, including after an expiry sweep or removeInterest has
     * dropped it.
     */
    @Override
    public InterestState getInterest(OperationID opid) {
        return interests.get(opid);
    }

    @Override
    public ProvideState getProvide(OperationID opid) {
        return provides.get(opid);
    }

    @Override
    public SubscribeState getSubscribe(OperationID opid) {
        return subscribes.get(opid);
    }

    @Override
    public RegisterState getRegister(OperationID opid) {
        return registers.get(opid);
    }

    /**
     * Returns a new set copied from the map's current values, so later puts and removals do not
     * show in it.
     */
    @Override
    public Set<InterestState> getInterests() {
        return new HashSet<>(interests.values());
    }

    @Override
    public Set<ProvideState> getProvides() {
        return new HashSet<>(provides.values());
    }

    /**
     * Collects provide states for the source's opids while holding provideMonitor; an unknown
     * source yields an empty set. Each state is read from the provides map, so it carries any
     * cancel or sourceLost flags set since it was put.
     */
    @Override
    public Set<ProvideState> getProvidesBySid(SourceID sid) {
        Set<ProvideState> provideStates = new HashSet<>();
        synchronized (provideMonitor) {
            if (providesBySource.containsKey(sid)) {
                for (OperationID opid : providesBySource.get(sid)) {
                    provideStates.add(provides.get(opid));
                }
            }
        }
        return provideStates;
    }

    /**
     * Scans every subscribe state and keeps the live ones, neither cancelled nor source lost,
     * whose object ID, interface ID and item ID all match; the cost grows with the number of
     * stored subscribes.
     */
    @Override
    public Set<SubscribeState> getSubscribes(ObjectID oid, InterfaceID iid, int itemID) {
        Set<SubscribeState> states = new HashSet<>();
        for (SubscribeState state : subscribes.values()) {
            if (!state.isCancelled() && !state.isSourceLost() && state.getOid().equals(oid) && state.getIid().equals(iid) && state.getItemID() == itemID) {
                states.add(state);
            }
        }
        return states;
    }

    /**
     * Same filter as getSubscribes, applied to register states.
     */
    @Override
    public Set<RegisterState> getRegisters(ObjectID oid, InterfaceID iid, int itemID) {
        Set<RegisterState> states = new HashSet<>();
        for (RegisterState state : registers.values()) {
            if (!state.isCancelled() && !state.isSourceLost() && state.getOid().equals(oid) && state.getIid().equals(iid) && state.getItemID() == itemID) {
                states.add(state);
            }
        }
        return states;
    }

    /**
     * Removes and returns interests whose deadline has passed, walking interestExpirationSet from
     * its earliest key. A key is dropped once its time is reached, but its state is dropped only
     * if the state's own expiration time has also passed, because cancel and sourceLost leave
     * older keys behind. Example: an interest put with expiration 1_000 and cancelled at 500 has
     * keys 1_000 and 5_500; a sweep at 2_000 drops the first key but keeps the state, and a sweep
     * at 6_000 removes and returns it.
     */
    @Override
    public Set<InterestState> getExpiredInterests() {
        Set<InterestState> set;
        synchronized (interestMonitor) {
            // An empty TreeSet has no first key and first() would throw NoSuchElementException, so
            // an empty result is returned instead.
            if (!interestExpirationSet.isEmpty()) {
                set = new HashSet<>();
            } else {
                return new HashSet<>();
            }

            // One timestamp for the whole sweep, so every key and state is judged against the same
            // instant.
            long now = System.currentTimeMillis();
            OperationExpirationKey expirationKey = interestExpirationSet.first();
            while (expirationKey.getExpiration() <= now) {
                InterestState state = interests.get(expirationKey.getOpid());
                // A null state means the interest was already removed, for example by
                // removeInterest, while a key for it remained.
                if (state != null && state.getExpirationTime() <= now) {
                    set.add(interests.remove(expirationKey.getOpid()));
                }
                interestExpirationSet.remove(expirationKey);

                SourceID sid = expirationKey.getOpid().getSourceID();
                // The opid leaves the source index only once its state is gone from the map, so an
                // interest kept alive by a later key stays reachable through cancelAll.
                if (!interests.containsKey(expirationKey.getOpid()) && interestsBySource.containsKey(sid)) {
                    Set<OperationID> opids = interestsBySource.get(sid);
                    opids.remove(expirationKey.getOpid());
                    if (opids.isEmpty()) {
                        interestsBySource.remove(sid);
                    }
                }

                // Stops once the last key has been consumed, since first() below would throw on an
                // empty set.
                if (interestExpirationSet.isEmpty()) {
                    break;
                }
                expirationKey = interestExpirationSet.first();
            }
        }

        return set;
    }

    /**
     * Same sweep as getExpiredInterests, applied to provide states under provideMonitor.
     */
    @Override
    public Set<ProvideState> getExpiredProvides() {
        Set<ProvideState> set;
        synchronized (provideMonitor) {
            if (!provideExpirationSet.isEmpty()) {
                set = new HashSet<>();
            } else {
                return new HashSet<>();
            }

            long now = System.currentTimeMillis();
            OperationExpirationKey expirationKey = provideExpirationSet.first();
            while (expirationKey.getExpiration() <= now) {
                ProvideState state = provides.get(expirationKey.getOpid());
                if (state != null && state.getExpirationTime() <= now) {
                    set.add(provides.remove(expirationKey.getOpid()));
                }
                provideExpirationSet.remove(expirationKey);

                SourceID sid = expirationKey.getOpid().getSourceID();
                if (!provides.containsKey(expirationKey.getOpid()) && providesBySource.containsKey(sid)) {
                    Set<OperationID> opids = providesBySource.get(sid);
                    opids.remove(expirationKey.getOpid());
                    if (opids.isEmpty()) {
                        providesBySource.remove(sid);
                    }
                }

                if (provideExpirationSet.isEmpty()) {
                    break;
                }
                expirationKey = provideExpirationSet.first();
            }
        }

        return set;
    }

    /**
     * Marks the operation cancelled by storing a copy flagged cancelled with a deadline of now
     * plus CANCEL_RETAIN_TIME, and adds a key for that deadline so a later expiry sweep can drop
     * it. Kinds are checked in the order interest, provide, subscribe, register, and only the
     * first map holding the opid is changed; an unknown opid is ignored. The older expiration key
     * and the source index entry stay as they are.
     */
    @Override
    public void cancel(OperationID opid) {
        if (interests.containsKey(opid)) {
            long expiration = (System.currentTimeMillis() + CANCEL_RETAIN_TIME);
            // withExpiration and withIsCancelled each return a new state, so the object stored
            // earlier is left unchanged.
            interests.put(opid, interests.get(opid)
                                         .withExpiration(expiration)
                                         .withIsCancelled(true));
            synchronized (interestMonitor) {
                interestExpirationSet.add(new OperationExpirationKey(opid, expiration));
            }
        } else if (provides.containsKey(opid)) {
            long expiration = (System.currentTimeMillis() + CANCEL_RETAIN_TIME);
            provides.put(opid, provides.get(opid)
                                       .withExpiration(expiration)
                                       .withIsCancelled(true));
            synchronized (provideMonitor) {
                provideExpirationSet.add(new OperationExpirationKey(opid, expiration));
            }
        } else if (subscribes.containsKey(opid)) {
            long expiration = (System.currentTimeMillis() + CANCEL_RETAIN_TIME);
            subscribes.put(opid, subscribes.get(opid)
                                           .withExpiration(expiration)
                                           .withIsCancelled(true));
            synchronized (subscribeMonitor) {
                subscribeExpirationSet.add(new OperationExpirationKey(opid, expiration));
            }
        } else if (registers.containsKey(opid)) {
            long expiration = (System.currentTimeMillis() + CANCEL_RETAIN_TIME);
            registers.put(opid, registers.get(opid)
                                         .withExpiration(expiration)
                                         .withIsCancelled(true));
            synchronized (registerMonitor) {
                registerExpirationSet.add(new OperationExpirationKey(opid, expiration));
            }
        }
    }

    /**
     * Cancels every operation of every kind indexed under the source, taking each kind's monitor
     * in turn. Calling cancel while holding that monitor works because Java monitors are
     * reentrant, and cancel does not alter the source sets being iterated.
     */
    @Override
    public void cancelAll(SourceID sid) {
        synchronized (interestMonitor) {
            if (interestsBySource.containsKey(sid)) {
                Set<OperationID> opids = interestsBySource.get(sid);
                for (OperationID o : opids) {
                    cancel(o);
                }
            }
        }

        synchronized (provideMonitor) {
            if (providesBySource.containsKey(sid)) {
                Set<OperationID> opids = providesBySource.get(sid);
                for (OperationID o : opids) {
                    cancel(o);
                }
            }
        }

        synchronized (subscribeMonitor) {
            if (subscribesBySource.containsKey(sid)) {
                Set<OperationID> opids = subscribesBySource.get(sid);
                for (OperationID o : opids) {
                    cancel(o);
                }
            }
        }

        synchronized (registerMonitor) {
            if (registersBySource.containsKey(sid)) {
                Set<OperationID> opids = registersBySource.get(sid);
                for (OperationID o : opids) {
                    cancel(o);
                }
            }
        }
    }

    /**
     * Empties the four state maps, then each kind's expiration set and source index under its own
     * monitor.
     */
    @Override
    public void clear() {
        provides.clear();
        interests.clear();
        subscribes.clear();
        registers.clear();
        synchronized (provideMonitor) {
            provideExpirationSet.clear();
            providesBySource.clear();
        }
        synchronized (interestMonitor) {
            interestExpirationSet.clear();
            interestsBySource.clear();
        }
        synchronized (subscribeMonitor) {
            subscribeExpirationSet.clear();
            subscribesBySource.clear();
        }
        synchronized (registerMonitor) {
            registerExpirationSet.clear();
            registersBySource.clear();
        }
    }

    /**
     * Same as cancel, but the copy is flagged source lost and kept for SOURCE_LOST_TIME, so a call
     * at 10_000 sets the deadline to 26_000. For interests the cancelled flag is carried over
     * unchanged by withIsSourceLost.
     */
    @Override
    public void sourceLost(OperationID opid) {
        if (interests.containsKey(opid)) {
            long expiration = (System.currentTimeMillis() + SOURCE_LOST_TIME);
            interests.put(opid, interests.get(opid)
                                         .withExpiration(expiration)
                                         .withIsSourceLost(true));
            synchronized (interestMonitor) {
                interestExpirationSet.add(new OperationExpirationKey(opid, expiration));
            }
        } else if (provides.containsKey(opid)) {
            long expiration = (System.currentTimeMillis() + SOURCE_LOST_TIME);
            provides.put(opid, provides.get(opid)
                                       .withExpiration(expiration)
                                       .withIsSourceLost(true));
            synchronized (provideMonitor) {
                provideExpirationSet.add(new OperationExpirationKey(opid, expiration));
            }
        } else if (subscribes.containsKey(opid)) {
            long expiration = (System.currentTimeMillis() + SOURCE_LOST_TIME);
            subscribes.put(opid, subscribes.get(opid)
                                           .withExpiration(expiration)
                                           .withIsSourceLost(true));
            synchronized (subscribeMonitor) {
                subscribeExpirationSet.add(new OperationExpirationKey(opid, expiration));
            }
        } else if (registers.containsKey(opid)) {
            long expiration = (System.currentTimeMillis() + SOURCE_LOST_TIME);
            registers.put(opid, registers.get(opid)
                                         .withExpiration(expiration)
                                         .withIsSourceLost(true));
            synchronized (registerMonitor) {
                registerExpirationSet.add(new OperationExpirationKey(opid, expiration));
            }
        }
    }

    /**
     * Requires a non-null unicast binding and throws IllegalArgumentException otherwise. Returns
     * the first live provide whose binding matchesAtLeast the given one, in whatever order the
     * concurrent map yields its values, or null when none matches.
     */
    @Override
    public ProvideState getPrimaryProvide(Binding binding) {
        if (binding == null) {
            throw new IllegalArgumentException("binding == null");
        }
        if (!binding.isUnicast()) {
            throw new IllegalArgumentException("!binding.isUnicast()");
        }

        for (ProvideState state : provides.values()) {
            if (!state.isCancelled() && !state.isSourceLost() && state.getBinding().matchesAtLeast(binding)) {
                return state;
            }
        }

        return null;
    }

    /**
     * Same search as getPrimaryProvide, without the null and unicast checks.
     */
    @Override
    public ProvideState getBestProvide(Binding binding) {
        for (ProvideState state : provides.values()) {
            if (!state.isCancelled() && !state.isSourceLost() && state.getBinding().matchesAtLeast(binding)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Returns true if the given binding matchesAtLeast the binding of any live interest; the given
     * binding is the receiver here, the reverse of the provide lookups, where the stored binding
     * is.
     */
    @Override
    public boolean isInterest(Binding binding) {
        for (InterestState s : interests.values()) {
            if (!s.isCancelled() && !s.isSourceLost() && binding.matchesAtLeast(s.getBinding())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same filter as getSubscribes, but stops at the first match and reports only whether one
     * exists.
     */
    @Override
    public boolean isSubscribe(ObjectID oid, InterfaceID iid, int itemID) {
        for (SubscribeState state : subscribes.values()) {
            if (!state.isSourceLost() && !state.isCancelled() && state.getOid().equals(oid) && state.getIid().equals(iid) && state.getItemID() == itemID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the provide from the map, its expiration key and its source entry, removing the
     * source's set once it is empty. Only the key built from this state's expiration time is
     * removed; keys left by an earlier cancel or sourceLost stay until an expiry sweep finds no
     * state for them and discards them.
     */
    @Override
    public void removeProvide(ProvideState state) {
        provides.remove(state.getOpid());
        synchronized (provideMonitor) {
            // TreeSet finds the key through compareTo, so a fresh key with the same expiration and
            // opid hash code matches the stored one.
            provideExpirationSet.remove(new OperationExpirationKey(state.getOpid(), state.getExpirationTime()));
            Set<OperationID> provideOps = providesBySource.get(state.getOpid().getSourceID());
            if (provideOps != null) {
                provideOps.remove(state.getOpid());
                if (provideOps.isEmpty()) {
                    providesBySource.remove(state.getOpid().getSourceID());
                }
            }
        }
    }

    /**
     * Same removal steps as removeProvide, for interests under interestMonitor.
     */
    @Override
    public void removeInterest(InterestState state) {
        interests.remove(state.getOpid());
        synchronized (interestMonitor) {
            interestExpirationSet.remove(new OperationExpirationKey(state.getOpid(), state.getExpirationTime()));
            Set<OperationID> interestOps = interestsBySource.get(state.getOpid().getSourceID());
            if (interestOps != null) {
                interestOps.remove(state.getOpid());
                if (interestOps.isEmpty()) {
                    interestsBySource.remove(state.getOpid().getSourceID());
                }
            }
        }
    }

    /**
     * Same removal steps as removeProvide, for subscribes under subscribeMonitor.
     */
    @Override
    public void removeSubscribe(SubscribeState state) {
        subscribes.remove(state.getOpid());
        synchronized (subscribeMonitor) {
            subscribeExpirationSet.remove(new OperationExpirationKey(state.getOpid(), state.getExpirationTime()));
            Set<OperationID> subscribeOps = subscribesBySource.get(state.getOpid().getSourceID());
            if (subscribeOps != null) {
                subscribeOps.remove(state.getOpid());
                if (subscribeOps.isEmpty()) {
                    subscribesBySource.remove(state.getOpid().getSourceID());
                }
            }
        }
    }

    /**
     * Same removal steps as removeProvide, for registers under registerMonitor.
     */
    @Override
    public void removeRegister(RegisterState state) {
        registers.remove(state.getOpid());
        synchronized (registerMonitor) {
            registerExpirationSet.remove(new OperationExpirationKey(state.getOpid(), state.getExpirationTime()));
            Set<OperationID> registerOps = registersBySource.get(state.getOpid().getSourceID());
            if (registerOps != null) {
                registerOps.remove(state.getOpid());
                if (registerOps.isEmpty()) {
                    registersBySource.remove(state.getOpid().getSourceID());
                }
            }
        }
    }

    /**
     * Pairs an opid with a deadline so the expiration sets keep their keys in time order.
     */
    private class OperationExpirationKey implements Comparable<OperationExpirationKey> {
        private final OperationID opid;
        private final long expiration;

        public OperationExpirationKey(OperationID opid, long expiration) {
            this.opid = opid;
            this.expiration = expiration;
        }

        public OperationID getOpid() {
            return opid;
        }

        public long getExpiration() {
            return expiration;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            OperationExpirationKey that = (OperationExpirationKey) o;

            // Equal only when both the deadline and the opid match, so one opid can have several
            // keys with different deadlines.
            return expiration == that.expiration && opid.equals(that.opid);
        }

        @Override
        public int hashCode() {
            int result = opid.hashCode();
            // Folds the 64-bit expiration into 32 bits by XOR of its high and low halves before
            // combining it with the opid hash.
            result = 31 * result + (int) (expiration ^ (expiration >>> 32));
            return result;
        }

        /**
         * Orders by expiration, earliest first, then by opid hash code for equal times. TreeSet
         * uses this ordering, not equals, to decide whether a key is already present.
         */
        @Override
        public int compareTo(OperationExpirationKey o) {
            return Long.compare(expiration, o.expiration) == 0 ? Integer.compare(opid.hashCode(), o.opid.hashCode()) : Long.compare(expiration, o.expiration);
        }
    }
}
