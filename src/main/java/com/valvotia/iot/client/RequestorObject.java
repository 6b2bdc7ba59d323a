/*
 * Handle through which application code acts as a requestor against one object ID, checking
 * arguments and forwarding them with that ID to the shared Client. get, set and invoke are
 * one-shot requests that return the Client's IoTFuture. subscribe and register set up ongoing
 * updates delivered to a listener, and cancelSubscribe and cancelRegister undo them. Unlike
 * ProviderObject, a broadcast ObjectID is accepted here, and only subscribe refuses it.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.interfaces.Event;
import com.valvotia.dof.core.interfaces.Method;
import com.valvotia.dof.core.interfaces.Property;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.iot.client.internal.Client;

import java.util.List;

public class RequestorObject {

    private final Client client;
    private final ObjectID objectID;

    /**
     * Package-private, and only nulls are refused here, so broadcast IDs are allowed for the
     * request methods.
     */
    RequestorObject(Client client, ObjectID objectID) {
        if (client == null) {
            throw new IllegalArgumentException("client == null");
        }
        if (objectID == null) {
            throw new IllegalArgumentException("objectID == null");
        }

        this.client = client;
        this.objectID = objectID;
    }

    public ObjectID getObjectID() {
        return objectID;
    }

    /**
     * Every request method rejects a null or wildcard interface ID and requires a positive
     * timeout. The timeout is handed to the Client unchanged, and the Client decides its unit.
     */
    public IoTFuture<GetResult> get(InterfaceID interfaceID, Property property, int timeout) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }
        if (property == null) {
            throw new IllegalArgumentException("property == null");
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout <= 0");
        }

        return client.get(objectID, interfaceID, property, timeout);
    }

    /**
     * newValue must be non-null. The returned SetResult carries only a provider ObjectID.
     */
    public IoTFuture<SetResult> set(InterfaceID interfaceID, Property property, Value newValue, int timeout) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }
        if (property == null) {
            throw new IllegalArgumentException("property == null");
        }
        if (newValue == null) {
            throw new IllegalArgumentException("value == null");
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout <= 0");
        }

        return client.set(objectID, interfaceID, property, newValue, timeout);
    }

    /**
     * values may be empty but not null, because the list itself is forwarded as the method's
     * parameters.
     */
    public IoTFuture<InvokeResult> invoke(InterfaceID interfaceID, Method method, List<Value> values, int timeout) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }
        if (method == null) {
            throw new IllegalArgumentException("method == null");
        }
        if (values == null) {
            throw new IllegalArgumentException("values == null");
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout <= 0");
        }

        return client.invoke(objectID, interfaceID, method, values, timeout);
    }

    /**
     * minimumDelta must lie between 0 and CompressedUnsigned16BitPDU.MAX_VALUE inclusive, so it
     * fits that type; for example, -1 is rejected. This is the only method here that refuses a
     * broadcast ObjectID, and that check runs after all the other argument checks.
     */
    public void subscribe(InterfaceID interfaceID, Property property, int minimumDelta, SubscriptionListener subscriptionListener) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }
        if (property == null) {
            throw new IllegalArgumentException("property == null");
        }
        if (minimumDelta < 0 || minimumDelta > CompressedUnsigned16BitPDU.MAX_VALUE) {
            throw new IllegalArgumentException("minimumDelta < 0 || minimumDelta > 32767");
        }
        if (subscriptionListener == null) {
            throw new IllegalArgumentException("subscriptionListener == null");
        }
        if (objectID.isBroadcast()) {
            throw new IllegalArgumentException("objectID.isBroadcast()");
        }

        client.subscribe(objectID, interfaceID, property, minimumDelta, subscriptionListener);
    }

    /**
     * Unlike subscribe, register has no broadcast check, so an event registration may target a
     * broadcast object ID.
     */
    public void register(InterfaceID interfaceID, Event event, RegistrationListener registrationListener) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }
        if (event == null) {
            throw new IllegalArgumentException("event == null");
        }
        if (registrationListener == null) {
            throw new IllegalArgumentException("registrationListener == null");
        }

        client.register(objectID, interfaceID, event, registrationListener);
    }

    /**
     * A cancel is matched by object, interface and property (or event), so no listener argument is
     * needed. cancelRegister below applies the same checks.
     */
    public void cancelSubscribe(InterfaceID interfaceID, Property property) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }
        if (property == null) {
            throw new IllegalArgumentException("property == null");
        }

        client.cancelSubscribe(objectID, interfaceID, property);
    }

    public void cancelRegister(InterfaceID interfaceID, Event event) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }
        if (event == null) {
            throw new IllegalArgumentException("event == null");
        }

        client.cancelRegister(objectID, interfaceID, event);
    }
}
