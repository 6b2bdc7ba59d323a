/*
 * Result of a set request, carrying the ObjectID of a provider. The constructor refuses a null ID,
 * so getProviderID never returns null.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.ObjectID;

public class SetResult {

    private final ObjectID providerID;

    public SetResult(ObjectID providerID) {
        if (providerID == null) {
            throw new IllegalArgumentException("providerID == null");
        }
        this.providerID = providerID;
    }

    public ObjectID getProviderID() {
        return providerID;
    }
}
