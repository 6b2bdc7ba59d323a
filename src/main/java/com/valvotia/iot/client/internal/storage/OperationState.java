/*
 * Common read-only view of retry, sequence and source-lost status for remote operation states.
 */
package com.valvotia.iot.client.internal.storage;

public abstract class OperationState {
    public abstract int getRetry();
    public abstract int getSequence();
    public abstract boolean isSourceLost();
}
