/*
 * Holds one immutable record of a remote property subscription keyed by object id, interface id
 * and item id. It also carries the operation id, retry and sequence numbers, minimum delta,
 * last-changed time, expiration time, and cancelled and source-lost flags. It extends
 * OperationState like the provide and register records. Each with… method copies ten of the eleven
 * fields and replaces the one it names, so minDelta and retry keep their constructed values.
 * Instances compare by identity, since equals is not overridden.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

public class SubscribeState extends OperationState {
    private final OperationID opid;
    private final int retry;
    private final int sequence;
    private final ObjectID oid;
    private final InterfaceID iid;
    private final int itemID;
    /**
     * The constructor parameter is named minimumDelta, but the field and getter use minDelta; no
     * wither replaces it.
     */
    private final int minDelta;
    /**
     * Replaced through withLastChanged; expiration and sequence are kept when it changes.
     */
    private final long lastChanged;
    private final long expirationTime;
    private final boolean isCancelled;
    private final boolean isSourceLost;

    public SubscribeState(
            final OperationID opid,
            final int retry,
            final int sequence,
            final ObjectID oid,
            final InterfaceID iid,
            final int itemID,
            final int minimumDelta,
            final long lastChanged,
            final long expirationTime,
            final boolean isCancelled, final boolean isSourceLost
    ) {
        this.opid = opid;
        this.retry = retry;
        this.sequence = sequence;
        this.oid = oid;
        this.iid = iid;
        this.itemID = itemID;
        this.minDelta = minimumDelta;
        this.lastChanged = lastChanged;
        this.expirationTime = expirationTime;
        this.isCancelled = isCancelled;
        this.isSourceLost = isSourceLost;
    }

    @Override
    public boolean isSourceLost() {
        return isSourceLost;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public int getRetry() {
        return retry;
    }

    @Override
    public int getSequence() {
        return sequence;
    }

    public ObjectID getOid() {
        return oid;
    }

    public InterfaceID getIid() {
        return iid;
    }

    public OperationID getOpid() {
        return opid;
    }

    public int getItemID() {
        return itemID;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public int getMinDelta() {
        return minDelta;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    /**
     * Copies the record with a new expiration time; the cancelled and source-lost flags carry
     * over.
     */
    public SubscribeState withExpiration(final long expirationTime) {
        return new SubscribeState(opid, retry, sequence, oid, iid, itemID, minDelta, lastChanged, expirationTime, isCancelled, isSourceLost);
    }

    public SubscribeState withIsCancelled(final boolean isCancelled) {
        return new SubscribeState(opid, retry, sequence, oid, iid, itemID, minDelta, lastChanged, expirationTime, isCancelled, isSourceLost);
    }

    public SubscribeState withIsSourceLost(final boolean isSourceLost) {
        return new SubscribeState(opid, retry, sequence, oid, iid, itemID, minDelta, lastChanged, expirationTime, isCancelled, isSourceLost);
    }

    /**
     * Returns a copy with a new last-changed value, leaving opid, sequence and expiration as they
     * were.
     */
    public SubscribeState withLastChanged(final long lastChanged) {
        return new SubscribeState(opid, retry, sequence, oid, iid, itemID, minDelta, lastChanged, expirationTime, isCancelled, isSourceLost);
    }

    /**
     * Returns a copy with a new sequence number; lastChanged is not updated with it.
     */
    public SubscribeState withSequence(final int sequence) {
        return new SubscribeState(opid, retry, sequence, oid, iid, itemID, minDelta, lastChanged, expirationTime, isCancelled, isSourceLost);
    }

    @Override
    public String toString() {
        return "SubscribeState{" +
                "opid=" + opid +
                ", retry=" + retry +
                ", sequence=" + sequence +
                ", oid=" + oid +
                ", iid=" + iid +
                ", expirationTime=" + expirationTime +
                ", isCancelled=" + isCancelled +
                ", isSourceLost=" + isSourceLost +
                '}';
    }
}
