/*
 * Holds one immutable snapshot of a local event registration: object and interface ids, the Event,
 * a RegistrationState, the current operation id, a retry counter and an expiration value. Each
 * with… method and incrementRetry returns a new instance with one field replaced and the rest
 * copied. equals and hashCode are not overridden, so instances compare by identity.
 */
package com.valvotia.iot.client.internal.storage;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.interfaces.Event;
import com.valvotia.iot.client.RegistrationState;

public class LocalRegisterState {
    private final ObjectID oid;
    private final InterfaceID iid;
    private final Event event;
    /**
     * Replaced only through withRegistrationState.
     */
    private final RegistrationState state;
    private final OperationID opid;
    private final int retry;
    private final long expiration;

    public LocalRegisterState(
            final ObjectID oid,
            final InterfaceID iid,
            final Event event,
            final RegistrationState state,
            final OperationID opid, final int retry,
            final long expiration
    ) {
        this.oid = oid;
        this.iid = iid;
        this.event = event;
        this.state = state;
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

    public Event getEvent() {
        return event;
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

    public LocalRegisterState withOpid(final OperationID opid) {
        return new LocalRegisterState(oid, iid, event, state, opid, retry, expiration);
    }

    /**
     * Stores the given value unchanged, so unlike incrementRetry it can set a count above 255 or
     * below 0.
     */
    public LocalRegisterState withRetry(final int retry) {
        return new LocalRegisterState(oid, iid, event, state, opid, retry, expiration);
    }

    public LocalRegisterState withExpiration(final long expiration) {
        return new LocalRegisterState(oid, iid, event, state, opid, retry, expiration);
    }

    public LocalRegisterState withRegistrationState(final RegistrationState state) {
        return new LocalRegisterState(oid, iid, event, state, opid, retry, expiration);
    }

    /**
     * Advances the counter with the same 0..255 wrap as the other local states. For example, retry
     * 255 becomes 256, fails the 0xFF check and is stored as 0.
     */
    public LocalRegisterState incrementRetry() {
        int r = retry + 1;
        if (r > 0xFF) {
            r = 0;
        }
        return new LocalRegisterState(oid, iid, event, state, opid, r, expiration);
    }

    @Override
    public String toString() {
        return "LocalRegisterState{" +
                "oid=" + oid +
                ", iid=" + iid +
                ", event=" + event +
                ", opid=" + opid +
                ", retry=" + retry +
                ", expiration=" + expiration +
                '}';
    }
}
