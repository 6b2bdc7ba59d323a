/*
 * Immutable record of an interest held locally: object and interface IDs, interest level, opid,
 * retry count and expiration. The with methods and incrementRetry build new instances rather than
 * changing this one.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

public class LocalInterestState {
    private final ObjectID oid;
    private final InterfaceID iid;
    private final InterestLevel level;
    private final OperationID opid;
    private final int retry;
    /**
     * Stored as passed in; this class never compares it with a clock.
     */
    private final long expiration;

    public LocalInterestState(ObjectID oid, InterfaceID iid, InterestLevel level, OperationID opid, int retry, long expiration) {
        this.oid = oid;
        this.iid = iid;
        this.level = level;
        this.opid = opid;
        this.retry = retry;
        this.expiration = expiration;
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

    public OperationID getOpid() {
        return opid;
    }

    public int getRetry() {
        return retry;
    }

    public long getExpiration() {
        return expiration;
    }

    public LocalInterestState withOpid(OperationID opid) {
        return new LocalInterestState(oid, iid, level, opid, retry, expiration);
    }

    public LocalInterestState withRetry(int retry) {
        return new LocalInterestState(oid, iid, level, opid, retry, expiration);
    }

    public LocalInterestState withExpiration(long expiration) {
        return new LocalInterestState(oid, iid, level, opid, retry, expiration);
    }

    /**
     * Returns a copy whose retry is one higher, wrapping to 0 once it would pass 255, so a count
     * starting in 0 to 255 stays there: 254 becomes 255 and 255 becomes 0.
     */
    public LocalInterestState incrementRetry() {
        int r = retry + 1;
        if (r > 255) {
            r = 0;
        }
        return new LocalInterestState(oid, iid, level, opid, r, expiration);
    }

    @Override
    public String toString() {
        return "LocalInterestState{" +
                "oid=" + oid +
                ", iid=" + iid +
                ", level=" + level +
                ", opid=" + opid +
                ", retry=" + retry +
                ", expiration=" + expiration +
                '}';
    }
}
