/*
 * Holds one immutable snapshot of a locally provided object: the object id, its interface
 * definition, the callback that serves it, the current operation id, a retry counter and an
 * expiration value. Every change goes through a with… method or incrementRetry. Each of these
 * builds a new instance with one field replaced, so a stored instance never changes under its
 * holder. Equality and hashing cover all six fields, so two snapshots that differ only in retry or
 * opid are distinct keys in a set or map.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceDefinition;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.iot.client.ProviderCallback;

import java.util.Objects;

public class LocalProvideState {
    private final ObjectID objectID;
    private final InterfaceDefinition interfaceDefinition;
    private final ProviderCallback providerCallback;
    private final OperationID opid;
    /**
     * Retry counter. incrementRetry keeps it in 0..255, but the constructor and withRetry store
     * any int as given.
     */
    private final int retry;
    private final long expiration;

    public LocalProvideState(
            final ObjectID objectID,
            final InterfaceDefinition interfaceDefinition,
            final ProviderCallback providerCallback,
            final OperationID opid, final int retry,
            final long expiration
    ) {
        this.objectID = objectID;
        this.interfaceDefinition = interfaceDefinition;
        this.providerCallback = providerCallback;
        this.opid = opid;
        this.retry = retry;
        this.expiration = expiration;
    }

    public ObjectID getObjectID() {
        return objectID;
    }

    public InterfaceDefinition getInterfaceDefinition() {
        return interfaceDefinition;
    }

    public ProviderCallback getProviderCallback() {
        return providerCallback;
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

    /**
     * Calls Binding.create with the definition's interface id and the object id on each request.
     * interfaceDefinition must be non-null, or the getIID call throws NullPointerException.
     */
    public Binding getBinding() {
        return Binding.create(interfaceDefinition.getIID(), objectID);
    }

    public LocalProvideState withOpid(final OperationID opid) {
        return new LocalProvideState(objectID, interfaceDefinition, providerCallback, opid, retry, expiration);
    }

    public LocalProvideState withRetry(final int retry) {
        return new LocalProvideState(objectID, interfaceDefinition, providerCallback, opid, retry, expiration);
    }

    /**
     * Returns a copy with the counter advanced by one, wrapping from 255 back to 0. For example,
     * retry 254 gives 255, and retry 255 gives 256, which exceeds 0xFF and is stored as 0.
     */
    public LocalProvideState incrementRetry() {
        int r = retry + 1;
        if (r > 0xFF) {
            r = 0;
        }
        return new LocalProvideState(objectID, interfaceDefinition, providerCallback, opid, r, expiration);
    }

    public LocalProvideState withExpiration(final long expiration) {
        return new LocalProvideState(objectID, interfaceDefinition, providerCallback, opid, retry, expiration);
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final LocalProvideState that = (LocalProvideState) o;
        return retry == that.retry &&
                expiration == that.expiration &&
                Objects.equals(objectID, that.objectID) &&
                Objects.equals(interfaceDefinition, that.interfaceDefinition) &&
                Objects.equals(providerCallback, that.providerCallback) &&
                Objects.equals(opid, that.opid);
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, and each step multiplies by 31. The long expiration is folded
        // into an int by XOR-ing its high and low 32 bits. The fields are the same ones equals
        // compares, so equal snapshots always hash alike.
        int result = objectID != null ? objectID.hashCode() : 0;
        result = 31 * result + (interfaceDefinition != null ? interfaceDefinition.hashCode() : 0);
        result = 31 * result + (providerCallback != null ? providerCallback.hashCode() : 0);
        result = 31 * result + (opid != null ? opid.hashCode() : 0);
        result = 31 * result + retry;
        result = 31 * result + (int) (expiration ^ (expiration >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "LocalProvideState{" +
                "objectID=" + objectID +
                ", interfaceDefinition=" + interfaceDefinition +
                ", providerCallback=" + providerCallback +
                ", opid=" + opid +
                ", retry=" + retry +
                ", expiration=" + expiration +
                '}';
    }
}
