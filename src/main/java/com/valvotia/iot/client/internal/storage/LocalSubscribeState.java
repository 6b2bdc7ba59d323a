/*
 * Holds one immutable snapshot of a local property subscription: object and interface ids, the
 * Property, its SubscriptionState, the current operation id, a retry counter, an expiration value
 * and a minimum delta. The with… methods and incrementRetry each return a new instance that copies
 * every other field. That includes minimumDelta, which has no wither of its own and so keeps its
 * constructed value in every copy. Instances compare by identity, since equals is not overridden.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.interfaces.Property;
import com.valvotia.iot.client.SubscriptionState;

public class LocalSubscribeState {
    private final ObjectID oid;
    private final InterfaceID iid;
    private final Property property;
    private final SubscriptionState state;
    private final OperationID opid;
    private final int retry;
    private final long expiration;
    private final int minimumDelta;

    public LocalSubscribeState(
            final ObjectID oid,
            final InterfaceID iid,
            final Property property,
            final SubscriptionState state,
            final OperationID opid,
            final int retry,
            final long expiration,
            final int minimumDelta
    ) {
        this.oid = oid;
        this.iid = iid;
        this.property = property;
        this.state = state;
        this.opid = opid;
        this.retry = retry;
        this.expiration = expiration;
        this.minimumDelta = minimumDelta;
    }

    public ObjectID getOid() {
        return oid;
    }

    public InterfaceID getIid() {
        return iid;
    }

    public Property getProperty() {
        return property;
    }

    public SubscriptionState getSubscriptionState() {
        return state;
    }

    public OperationID getOpid() {
        return opid;
    }

    public int getRetry() {
        return retry;
    }

    public long getExpiration() {
        return expiration;
    }

    public LocalSubscribeState withOpid(final OperationID opid) {
        return new LocalSubscribeState(oid, iid, property, state, opid, retry, expiration, minimumDelta);
    }

    /**
     * Takes the value as given; only incrementRetry applies the wrap at 255.
     */
    public LocalSubscribeState withRetry(final int retry) {
        return new LocalSubscribeState(oid, iid, property, state, opid, retry, expiration, minimumDelta);
    }

    public LocalSubscribeState withExpiration(final long expiration) {
        return new LocalSubscribeState(oid, iid, property, state, opid, retry, expiration, minimumDelta);
    }

    /**
     * Returns a copy with the new state; opid, retry and expiration carry over unchanged.
     */
    public LocalSubscribeState withSubscriptionState(final SubscriptionState state) {
        return new LocalSubscribeState(oid, iid, property, state, opid, retry, expiration, minimumDelta);
    }

    /**
     * Wraps the counter into 0..255. For example, retry 7 gives 8, and retry 255 gives 256, which
     * exceeds 0xFF and resets to 0.
     */
    public LocalSubscribeState incrementRetry() {
        int r = retry + 1;
        if (r > 0xFF) {
            r = 0;
        }
        return new LocalSubscribeState(oid, iid, property, state, opid, r, expiration, minimumDelta);
    }

    public int getMinimumDelta() {
        return minimumDelta;
    }

    @Override
    public String toString() {
        return "LocalSubscribeState{" +
                "oid=" + oid +
                ", iid=" + iid +
                ", property=" + property +
                ", state=" + state +
                ", opid=" + opid +
                ", retry=" + retry +
                ", expiration" + expiration +
                '}';
    }
}
