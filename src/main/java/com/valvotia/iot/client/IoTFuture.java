/*
 * A single-assignment result holder: a producer calls one of the complete methods, and consumers
 * either block in get or attach one callback with handle. All state sits behind monitor, and the
 * latch lets get wait without holding that lock. The latch is released once, when the first result
 * is stored. A callback attached before or after completion is run through the chosen executor,
 * which by default runs it directly on the thread calling complete or handle.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.iot.client.exception.TimeoutException;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class IoTFuture<T> {

    /**
     * directExecutor runs the task at once in the caller's thread, here while monitor is still
     * held.
     */
    private static final Executor defaultExecutor = MoreExecutors.directExecutor();

    private final CountDownLatch latch = new CountDownLatch(1);
    private final Object monitor = new Object();
    private Result result = null;

    private IoTCallback<T> callback = null;
    private Executor executor = defaultExecutor;

    public void handle(IoTCallback<T> callback) {
        handle(callback, null);
    }

    /**
     * Only one callback is allowed per future; a second call throws. A null executor keeps the
     * current one rather than resetting it. If the result is already present, the callback is
     * dispatched now; otherwise complete dispatches it later.
     */
    public void handle(IoTCallback<T> callback, Executor executor) {
        synchronized (monitor) {
            if (this.callback != null) {
                throw new IllegalStateException("Cannot have multiple callbacks");
            }

            this.callback = callback;
            if (executor != null) {
                this.executor = executor;
            }

            if (result != null) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        IoTFuture.this.callback.complete(result.getValue(), result.getException());
                    }
                });
            }
        }
    }

    public void complete(T value) {
        complete(value, null);
    }

    public void completeExceptionally(IoTException e) {
        complete(null, e);
    }

    /**
     * Only the first call has any effect; later ones, including an exceptional one after a normal
     * one, are silently dropped. A non-null e wins over value, so complete(v, e) yields an
     * exceptional result. The result is stored and the latch released before the callback is
     * dispatched, so waiters are freed even if the callback throws.
     */
    public void complete(T value, IoTException e) {
        synchronized (monitor) {
            if (result == null) {
                result = e != null ? new Result(e) : new Result(value);

                latch.countDown();

                if (callback != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            IoTFuture.this.callback.complete(result.getValue(), result.getException());
                        }
                    });
                }
            }
        }
    }

    public boolean isComplete() {
        synchronized (monitor) {
            return result != null;
        }
    }

    public T get() throws IoTException {
        return get(Long.MAX_VALUE);
    }

    /**
     * The timeout is in milliseconds, and get() passes Long.MAX_VALUE to wait in effect
     * indefinitely. An expired wait throws TimeoutException and an interrupt is wrapped in
     * IoTException. Once released, a stored exception is rethrown.
     */
    public T get(long timeout) throws IoTException {
        try {
            boolean r = latch.await(timeout, TimeUnit.MILLISECONDS);
            if (!r) {
                throw new TimeoutException();
            }
        }
        catch (InterruptedException e) {
            throw new IoTException(e);
        }
        synchronized (monitor) {
            return result.get();
        }
    }

    /**
     * Never blocks: returns valueIfAbsent while incomplete, otherwise returns the stored value or
     * throws the stored exception.
     */
    public T getNow(T valueIfAbsent) throws IoTException {
        synchronized (monitor) {
            if (result != null) {
                valueIfAbsent = result.get();
            }
            return valueIfAbsent;
        }
    }

    public static <T> IoTFuture<T> completedFuture(T value) {
        IoTFuture<T> f = new IoTFuture<>();
        f.complete(value);
        return f;
    }

    public static <T> IoTFuture<T> exceptionallyCompletedFuture(IoTException e) {
        IoTFuture<T> f = new IoTFuture<>();
        f.completeExceptionally(e);
        return f;
    }

    /**
     * Exactly one of value and e is meaningful. A null value with a null e is a normal result, as
     * for IoTFuture<Void>.
     */
    private class Result {

        private T value;
        private IoTException e;

        private Result(T value) {
            this.value = value;
            this.e = null;
        }

        private Result(IoTException e) {
            this.value = null;
            this.e = e;
        }

        public T getValue() {
            return value;
        }

        public IoTException getException() {
            return e;
        }

        /**
         * get rethrows the stored exception itself, while getValue and getException expose both
         * fields so callbacks receive them without a throw.
         */
        public T get() throws IoTException {
            if (e != null) {
                throw e;
            }
            else {
                return value;
            }
        }
    }
}
