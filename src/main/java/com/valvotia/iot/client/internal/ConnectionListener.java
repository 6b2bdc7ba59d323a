package com.valvotia.iot.client.internal;

import com.valvotia.dof.protocol.ProtocolDataUnit;

/**
 * Interface for associating with a connection.
 */
public interface ConnectionListener {

    /**
     * Called when a message has been received through a connection.
     * 
     * @param pdu the protocol data unit.
     */
    public void received(ProtocolDataUnit pdu);

    /**
     * Indicates that a connection has been closed.
     */
    public void closed();

}
