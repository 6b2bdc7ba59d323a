/*
 * Handle through which application code acts as the provider for one object. It checks arguments
 * and forwards each call, with its fixed ObjectID, to the shared Client. provide attaches a
 * ProviderCallback for an interface definition and cancelProvide removes it, while changed and
 * signal push property changes and events to the Client. Bad arguments fail fast with
 * IllegalArgumentException before the Client sees them.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.InterfaceDefinition;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.interfaces.Event;
import com.valvotia.dof.core.interfaces.Property;
import com.valvotia.iot.client.internal.Client;

import java.util.List;

public class ProviderObject {

    private final Client client;
    private final ObjectID objectID;

    /**
     * Package-private, so instances are created only by code in this package. A broadcast ObjectID
     * is refused here, so every provider handle names a non-broadcast object.
     */
    ProviderObject(Client client, ObjectID objectID) {
        if (client == null) {
            throw new IllegalArgumentException("client == null");
        }
        if (objectID == null) {
            throw new IllegalArgumentException("objectID == null");
        }
        if (objectID.isBroadcast()) {
            throw new IllegalArgumentException("objectID.isBroadcast()");
        }

        this.client = client;
        this.objectID = objectID;
    }

    public ObjectID getObjectID() {
        return objectID;
    }

    public void provide(InterfaceDefinition interfaceDefinition, ProviderCallback providerCallback) {
        if (interfaceDefinition == null) {
            throw new IllegalArgumentException("interfaceDefinition == null");
        }
        if (providerCallback == null) {
            throw new IllegalArgumentException("providerCallback == null");
        }

        client.provide(objectID, interfaceDefinition, providerCallback);
    }

    /**
     * Wildcard interface IDs are rejected here and in the methods below, so each call addresses
     * exactly one interface. Cancelling works by interface ID, not by the definition passed to
     * provide.
     */
    public void cancelProvide(InterfaceID interfaceID) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }

        client.cancelProvide(objectID, interfaceID);
    }

    public void changed(InterfaceID interfaceID, Property property) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }
        if (property == null) {
            throw new IllegalArgumentException("property == null");
        }

        client.changed(objectID, interfaceID, property);
    }

    /**
     * The values list must be non-null but may be empty, and its contents are passed through
     * unchecked.
     */
    public void signal(InterfaceID interfaceID, Event event, List<Value> values) {
        if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }
        if (interfaceID.isWildcard()) {
            throw new IllegalArgumentException("interfaceID.isWildcard()");
        }
        if (event == null) {
            throw new IllegalArgumentException("event == null");
        }
        if (values == null) {
            throw new IllegalArgumentException("values == null");
        }

        client.signal(objectID, interfaceID, event, values);
    }
}
