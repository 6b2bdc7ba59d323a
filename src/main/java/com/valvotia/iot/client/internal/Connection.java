package com.valvotia.iot.client.internal;

import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.iot.client.IoTFuture;

/**
 * A connection is any kind of receive/send pattern typically associated with a communication session.
 */
public interface Connection {

    /**
     * Closes the connection.
     */
    void close();

    /**
     * Closes and finally destroys the connection.
     */
    void destroy();


    /**
     * Connects the connection.
     * 
     * @return A future completed when the connect attempt finishes.
     */
    IoTFuture<Void> connect();
    
    /**
     * Queues a packet for sending.
     * 
     * @param packet The packet to send.
     */
    IoTFuture<Void> send(ProtocolDataUnit packet);

    /**
     * Returns a boolean indicating if the connection is connected.
     * 
     * @return A boolean indicating if the connection is connected.
     */
    boolean isConnected();
}
