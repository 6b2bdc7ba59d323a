/*
 * Tracks property subscriptions keyed by object ID, interface ID and property item ID, pairing
 * each key with its listener and the last subscription state and exception reported. stateChanged
 * passes a state update to the listener only when it differs from what was last recorded.
 * propertyChanged passes new values to whatever listener is registered for the key. All map access
 * and all listener callbacks run while one monitor is held, so callbacks for different
 * subscriptions never overlap.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.interfaces.Property;
import com.valvotia.iot.client.SubscriptionListener;
import com.valvotia.iot.client.SubscriptionState;

import java.util.HashMap;
import java.util.Map;

public class SubscribeHandler {
    /**
     * addSubscribe and removeSubscribe always put or remove the same key in both maps together.
     */
    private final Map<SubscribeKey, SubscriptionListener> listeners = new HashMap<>();
    private Map<SubscribeKey, SubscribeStateValue> states = new HashMap<>();
    private final Object monitor = new Object();

    /**
     * Re-adding an existing key replaces its listener and resets its state to INACTIVE with no
     * exception, so the next non-INACTIVE update is reported.
     */
    public void addSubscribe(ObjectID oid, InterfaceID iid, Property property, SubscriptionListener listener) {
        SubscribeKey key = new SubscribeKey(oid, iid, property.getItemID());
        synchronized (monitor) {
            listeners.put(key, listener);
            states.put(key, new SubscribeStateValue(SubscriptionState.INACTIVE, null));
        }
    }

    public void removeSubscribe(ObjectID oid, InterfaceID iid, Property property) {
        SubscribeKey key = new SubscribeKey(oid, iid, property.getItemID());
        synchronized (monitor) {
            listeners.remove(key);
            states.remove(key);
        }
    }

    /**
     * Notifies when the state differs, when an exception appears where none was recorded, or when
     * a recorded exception is replaced or cleared; e.g. INACTIVE with null, then INACTIVE with
     * null again, is ignored, while ACTIVE with exception E, then ACTIVE with null, notifies.
     */
    public void stateChanged(ObjectID oid, InterfaceID iid, Property property, SubscriptionState state, IoTException exception) {
        SubscribeKey key = new SubscribeKey(oid, iid, property.getItemID());
        synchronized (monitor) {
            SubscriptionListener listener = listeners.get(key);
            SubscribeStateValue stateValue = states.get(key);
            // Updates for keys never added, or already removed, are dropped without notifying
            // anyone.
            if (stateValue == null) {
                return;
            }
            if (!state.equals(stateValue.state)) {
                states.put(key, new SubscribeStateValue(state, exception));
                listener.stateChanged(oid, iid, property.getItemID(), state, exception);
            } else if (stateValue.exception == null && exception != null) {
                states.put(key, new SubscribeStateValue(state, exception));
                listener.stateChanged(oid, iid, property.getItemID(), state, exception);
            } else if (stateValue.exception != null && !stateValue.exception.equals(exception)) {
                states.put(key, new SubscribeStateValue(state, exception));
                listener.stateChanged(oid, iid, property.getItemID(), state, exception);
            }
        }
    }

    /**
     * Takes the raw item ID rather than a Property; values for keys with no listener are ignored.
     */
    public void propertyChanged(ObjectID oid, InterfaceID iid, int itemID, Value value) {
        SubscribeKey key = new SubscribeKey(oid, iid, itemID);
        synchronized (monitor) {
            SubscriptionListener listener = listeners.get(key);
            if (listener != null) {
                listener.propertyChanged(oid, iid, itemID, value);
            }
        }
    }

    /**
     * Immutable; stateChanged replaces the whole value rather than changing it in place.
     */
    private static class SubscribeStateValue {
        private final SubscriptionState state;
        private final IoTException exception;

        public SubscribeStateValue(SubscriptionState state, IoTException exception) {
            this.state = state;
            this.exception = exception;
        }

        public SubscriptionState getState() {
            return state;
        }

        public IoTException getException() {
            return exception;
        }
    }

    /**
     * Map key whose equals and hashCode both cover all three fields and treat two null IDs as
     * equal.
     */
    private static class SubscribeKey {
        private final ObjectID oid;
        private final InterfaceID iid;
        private final int itemID;

        private SubscribeKey(ObjectID oid, InterfaceID iid, int itemID) {
            this.oid = oid;
            this.iid = iid;
            this.itemID = itemID;
        }

        public ObjectID getObjectID() {
            return oid;
        }

        public InterfaceID getInterfaceID() {
            return iid;
        }

        public int getItemID() {
            return itemID;
        }

        /**
         * The outcome is carried in iidEqual: false for another class or a different item ID, then
         * oid is compared null-safely, then iid; e.g. keys (A, null, 5) and (A, null, 5) come out
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = true;
            boolean iidEqual = true;
            if (this == o) iidEqual = true;
            else if (o == null || getClass() != o.getClass()) iidEqual = false;
            else {
                SubscribeKey that = (SubscribeKey) o;
                if (itemID != that.itemID) iidEqual = false;
                else if (oid != null ? !oid.equals(that.oid) : that.oid != null) iidEqual = false;
                else {
                    if (iid != null) {
                        result = iid.equals(that.iid);
                    } else if (that.iid != null) {
                        result = false;
                    }
                    iidEqual = result;
                }
            }

            return iidEqual;
        }

        @Override
        public int hashCode() {
            // Combines oid, iid and itemID with a multiplier of 31, counting null IDs as 0, so
            // keys that are equal always hash the same.
            int result = oid != null ? oid.hashCode() : 0;
            result = 31 * result + (iid != null ? iid.hashCode() : 0);
            result = 31 * result + itemID;
            return result;
        }
    }
}
