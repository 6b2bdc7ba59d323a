/*
 * Receives subscription updates: stateChanged reports ACTIVE or INACTIVE together with an
 * exception argument, and propertyChanged delivers each new property value.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;

public interface SubscriptionListener {

    void stateChanged(ObjectID objectID, InterfaceID interfaceID, int memberID, SubscriptionState newState, IoTException e);
    void propertyChanged(ObjectID objectID, InterfaceID interfaceID, int memberID, Value newValue);
}
