/*
 * Holds one immutable record of a remote event registration, addressed by object id, interface id
 * and item id. It also carries the operation id, retry and sequence numbers, expiration time, and
 * cancelled and source-lost flags. As an OperationState it exposes retry, sequence and source-lost
 * status in common with the provide and subscribe records. Each with… method copies every field
 * but one; sequence can be replaced, while retry stays as constructed. Equality is by identity,
 * since equals is not overridden.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;

public class RegisterState extends OperationState {
    private final OperationID opid;
    private final int retry;
    private final int sequence;
    private final ObjectID oid;
    private final InterfaceID iid;
    /**
     * Item id that, with oid and iid, forms the triple that RemoteOperationStorage.getRegisters
     * takes as its query.
     */
    private final int itemID;
    private final long expirationTime;
    private final boolean isCancelled;
    private final boolean isSourceLost;

    public RegisterState(
            final OperationID opid,
            final int retry,
            final int sequence,
            final ObjectID oid,
            final InterfaceID iid,
            final int itemID,
            final long expirationTime,
            final boolean isCancelled,
            final boolean isSourceLost
    ) {
        this.opid = opid;
        this.retry = retry;
        this.sequence = sequence;
        this.oid = oid;
        this.iid = iid;
        this.itemID = itemID;
        this.expirationTime = expirationTime;
        this.isCancelled = isCancelled;
        this.isSourceLost = isSourceLost;
    }

    public ObjectID getOid() {
        return oid;
    }

    public OperationID getOpid() {
        return opid;
    }

    public InterfaceID getIid() {
        return iid;
    }

    public int getItemID() {
        return itemID;
    }

    public long getExpirationTime() {
        return expirationTime;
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

    public RegisterState withExpiration(final long expirationTime) {
        return new RegisterState(opid, retry, sequence, oid, iid, itemID, expirationTime, isCancelled, isSourceLost);
    }

    /**
     * Copies the record with the cancelled flag replaced; the expiration time is not touched.
     */
    public RegisterState withIsCancelled(final boolean isCancelled) {
        return new RegisterState(opid, retry, sequence, oid, iid, itemID, expirationTime, isCancelled, isSourceLost);
    }

    public RegisterState withIsSourceLost(final boolean isSourceLost) {
        return new RegisterState(opid, retry, sequence, oid, iid, itemID, expirationTime, isCancelled, isSourceLost);
    }

    /**
     * Returns a copy with a new sequence number; every other field, including opid and retry, is
     * carried over.
     */
    public RegisterState withSequence(final int sequence) {
        return new RegisterState(opid, retry, sequence, oid, iid, itemID, expirationTime, isCancelled, isSourceLost);
    }

    @Override
    public String toString() {
        return "RegisterState{" +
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
