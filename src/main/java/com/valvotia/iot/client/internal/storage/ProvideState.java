/*
 * Holds one immutable record of a remotely provided object and interface: operation id, retry and
 * sequence numbers, expiration time, lossless and lossy hop counts, and cancelled and source-lost
 * flags. It extends OperationState, so storage can read retry, sequence and source-lost status
 * without knowing the concrete kind. withExpiration, withIsCancelled and withIsSourceLost each
 * change one field and keep all others, so retry, sequence and hop counts stay as first
 * constructed. Instances compare by identity because equals is not overridden.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

public class ProvideState extends OperationState {
    private final OperationID opid;
    private final int retry;
    private final int sequence;
    private final ObjectID oid;
    private final InterfaceID iid;
    private final long expirationTime;
    private final int losslessHopCount;
    private final int lossyHopCount;
    private final boolean isCancelled;
    /**
     * Reported through the OperationState contract; set only at construction or through
     * withIsSourceLost.
     */
    private final boolean isSourceLost;

    public ProvideState(
            final OperationID opid,
            final int retry,
            final int sequence,
            final ObjectID oid,
            final InterfaceID iid,
            final long expirationTime,
            final int losslessHopCount,
            final int lossyHopCount,
            final boolean isCancelled,
            final boolean isSourceLost
    ) {
        this.opid = opid;
        this.retry = retry;
        this.sequence = sequence;
        this.oid = oid;
        this.iid = iid;
        this.expirationTime = expirationTime;
        this.losslessHopCount = losslessHopCount;
        this.lossyHopCount = lossyHopCount;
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
     * Calls Binding.create with iid and oid on every request rather than keeping a Binding field,
     * so the result always reflects the stored ids.
     */
    public Binding getBinding() {
        return Binding.create(iid, oid);
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public int getLosslessHopCount() {
        return losslessHopCount;
    }

    public int getLossyHopCount() {
        return lossyHopCount;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public boolean isSourceLost() {
        return isSourceLost;
    }

    public ProvideState withExpiration(final long expirationTime) {
        return new ProvideState(opid, retry, sequence, oid, iid, expirationTime, losslessHopCount, lossyHopCount, isCancelled, isSourceLost);
    }

    /**
     * Returns a copy that differs only in the cancelled flag. The opid stays the same, so the copy
     * still describes the same operation.
     */
    public ProvideState withIsCancelled(final boolean isCancelled) {
        return new ProvideState(opid, retry, sequence, oid, iid, expirationTime, losslessHopCount, lossyHopCount, isCancelled, isSourceLost);
    }

    public ProvideState withIsSourceLost(final boolean isSourceLost) {
        return new ProvideState(opid, retry, sequence, oid, iid, expirationTime, losslessHopCount, lossyHopCount, isCancelled, isSourceLost);
    }

    @Override
    public String toString() {
        return "ProvideState{" +
                "opid=" + opid +
                ", retry=" + retry +
                ", sequence=" + sequence +
                ", oid=" + oid +
                ", iid=" + iid +
                ", expirationTime=" + expirationTime +
                ", losslessHopCount=" + losslessHopCount +
                ", lossyHopCount=" + lossyHopCount +
                ", isCancelled=" + isCancelled +
                ", isSourceLost=" + isSourceLost +
                '}';
    }
}
