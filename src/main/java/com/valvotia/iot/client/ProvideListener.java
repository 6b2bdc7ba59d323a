/*
 * Callback interface told when a provider for an object and interface is added or removed.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;

public interface ProvideListener {
    void provideAdded(ObjectID objectID, InterfaceID interfaceID);
    void provideRemoved(ObjectID objectID, InterfaceID interfaceID);
}
