package com.valvotia.iot.client;

import com.valvotia.dof.core.exception.IoTException;

/**
 * The interface required to receive notifications when a connection state changes.
 */
public interface ConnectionStateListener {
    /**
     * This method is called when the state is changed.
     *
     * @param state The (destination) state that the connection is transitioning into.
     * @param reason If there was a failure, then an IoTException is supplied that provides
     * a reason for the failure; otherwise {@code null}.
     */
    void connectionStateChanged(ConnectionState state, IoTException reason);
}
