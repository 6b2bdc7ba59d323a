package com.valvotia.iot.client;

/**
 * Passed to ConnectionStateListener as the destination state of each change. Reordering the
 * constants changes their ordinal values.
 */
public enum ConnectionState {
    /**
     * The connection is closed.
     */
    CLOSED,

    /**
     * When a connection request is made, the state becomes {@code PENDING}, meaning that the server is being
     * contacted, but the connection has not yet been established.
     */
    PENDING,

    /**
     * When (if) a connection is established, then the state becomes {@code OPEN}, meaning that the
     * connection was successful and data can be exchanged with the other side.
     */
    OPEN,
}
