/*
 * Receives event registration updates: stateChanged reports ACTIVE or INACTIVE together with an
 * exception argument, and signal delivers each event's parameters.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;

import java.util.List;

public interface RegistrationListener {

    void stateChanged(ObjectID objectID, InterfaceID interfaceID, int memberID, RegistrationState newState, IoTException e);
    void signal(ObjectID objectID, InterfaceID interfaceID, int memberID, List<Value> parameters);
}
