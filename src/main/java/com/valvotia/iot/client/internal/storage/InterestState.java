/*
 * Holds one remote interest operation as an immutable value: its opid, retry and sequence numbers,
 * object and interface IDs, interest level, expiration time and the cancelled and source-lost
 * flags. Each with method returns a new copy differing in one field, which
 * DefaultRemoteOperationStorage stores in place of the old state when cancelling or marking a
 * source lost.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

public class InterestState extends OperationState {
    private final OperationID opid;
    private final int retry;
    private final int sequence;
    private final ObjectID oid;
    private final InterfaceID iid;
    private final InterestLevel level;
    /**
     * Absolute deadline in milliseconds; DefaultRemoteOperationStorage compares it with
     * System.currentTimeMillis() when sweeping expired interests.
     */
    private final long expirationTime;
    private final boolean isCancelled;
    private final boolean isSourceLost;

    public InterestState(OperationID opid, int retry, int sequence, ObjectID oid, InterfaceID iid, InterestLevel level, long expirationTime, boolean isCancelled, boolean isSourceLost) {
        this.opid = opid;
        this.retry = retry;
        this.sequence = sequence;
        this.oid = oid;
        this.iid = iid;
        this.level = level;
        this.expirationTime = expirationTime;
        this.isCancelled = isCancelled;
        this.isSourceLost = isSourceLost;
    }

    public OperationID getOpid() {
        return opid;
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

    /**
     * Builds a new Binding from iid and oid on every call; isInterest in
     * DefaultRemoteOperationStorage checks the given binding against it with matchesAtLeast.
     */
    public Binding getBinding() {
        return Binding.create(iid, oid);
    }

    public InterestLevel getLevel() {
        return level;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public boolean isSourceLost() {
        return isSourceLost;
    }

    public InterestState withExpiration(long expirationTime) {
        return new InterestState(opid, retry, sequence, oid, iid, level, expirationTime, isCancelled, isSourceLost);
    }

    /**
     * Copies every other field, so the cancelled flag changes without touching the expiration or
     * the source-lost flag.
     */
    public InterestState withIsCancelled(boolean isCancelled) {
        return new InterestState(opid, retry, sequence, oid, iid, level, expirationTime, isCancelled, isSourceLost);
    }

    public InterestState withIsSourceLost(boolean isSourceLost) {
        return new InterestState(opid, retry, sequence, oid, iid, level, expirationTime, isCancelled, isSourceLost);
    }

    @Override
    public String toString() {
        return "InterestState{" +
                "opid=" + opid +
                ", retry=" + retry +
                ", sequence=" + sequence +
                ", oid=" + oid +
                ", iid=" + iid +
                ", expirationTime=" + expirationTime +
                ", level=" + level +
                ", isCancelled=" + isCancelled +
                ", isSourceLost=" + isSourceLost +
                '}';
    }
}
