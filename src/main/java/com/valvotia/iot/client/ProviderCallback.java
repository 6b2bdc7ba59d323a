/*
 * Implemented by a provider to answer requests on its objects: permission checks for register and
 * subscribe, then property get and set and method invoke. Each answer is returned as an IoTFuture,
 * so it can be completed after the method returns.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;

import java.util.List;

public interface ProviderCallback {

    IoTFuture<Boolean> allowRegister(ObjectID resourceObjectID, InterfaceID interfaceID, int memberID);
    IoTFuture<Boolean> allowSubscribe(ObjectID resourceObjectID, InterfaceID interfaceID, int memberID, int minimumDelta);

    IoTFuture<Value> get(ObjectID objectID, InterfaceID interfaceID, int memberID);
    IoTFuture<Void> set(ObjectID objectID, InterfaceID interfaceID, int memberID, Value newValue);

    IoTFuture<List<Value>> invoke(ObjectID objectID, InterfaceID interfaceID, int memberID, List<Value> parameters);
}
