/*
 * Adapts an IoTFuture to the IoTCallback interface by forwarding each completion's value and
 * exception, unchanged, to the future given at construction.
 */
package com.valvotia.iot.client.internal.util;

import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.iot.client.IoTCallback;
import com.valvotia.iot.client.IoTFuture;

public class PassThroughCallback<T> implements IoTCallback<T> {

    private final IoTFuture<T> future;

    public PassThroughCallback(final IoTFuture<T> future) {
        this.future = future;
    }

    @Override
    public void complete(final T value, final IoTException exception) {
        this.future.complete(value, exception);

    }
}
