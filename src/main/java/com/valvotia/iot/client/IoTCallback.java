package com.valvotia.iot.client;

import com.valvotia.dof.core.exception.IoTException;

/**
 * Object to receive the results of asynchronous IoTClient operations.
 * <p>
 * When the operation completes (either successfully or due to an error),
 * {@link #complete(Object, IoTException)} is called with the result of the operation or
 * a non-null error object.
 * <p>
 * {@code complete()} should execute quickly and never block or invoke blocking operations of this library.
 * Callbacks should not expect to be invoked in any particular thread.
 *
 * @param <T> the type of the returned result
 */
public interface IoTCallback<T> {
    /**
     * Called when an asynchronous operation completes.
     *
     * If the operation yields a result (and it was successful), it is reported as {@code result}. If an error occurs,
     * {@code error} is non-null and {@code result} has no meaningful information.
     *
     * @param result the result of the operation, if successful. Reference can always be {@code null}.
     * @param error the error when unsuccessful, or null if the operation was successful
     */
    void complete(T result, IoTException error);
}
