/*
 * Keeps a set of listeners that are polled on each update() and dropped once they report
 * completion or their timeout expires. addListener polls the new listener at once on the caller's
 * thread, while update() polls every listener on the executor; a true return removes the listener
 * and cancels its timeout task. When the timeout fires first, the listener is polled one last time
 * and removed whatever it returns.
 */
package com.valvotia.iot.client.internal;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateHandler
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Set<ListenerState> listeners = Sets.newConcurrentHashSet();

    private final ExecutorService executor;

    private final ScheduledExecutorService scheduledExecutor;

    public UpdateHandler(ExecutorService executor, ScheduledExecutorService scheduledExecutor)
    {
        this.executor = executor;
        this.scheduledExecutor = scheduledExecutor;
    }

    public void update()
    {
        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // Iterates over a snapshot so that listeners removed during the loop do not
                // disturb the iteration.
                List<ListenerState> copy = new ArrayList(UpdateHandler.this.listeners);
                for (ListenerState l : copy) {
                    boolean r = l.call();
                    if (r)
                        removeListener(l);
                }
            }
        });
    }

    public void addListener(UpdateListener listener, long timeout)
    {
        ListenerState s = new ListenerState(listener, timeout);
        listeners.add(s);
        // The listener is added before its first poll so that an update() running concurrently
        // still reaches it; true on this first poll removes it at once.
        boolean r = listener.updated();
        if (r)
            removeListener(s);
    }

    private void removeListener(ListenerState state)
    {
        listeners.remove(state);
        // Cancelling with interrupt stops the pending timeout task; if that task already ran,
        // cancel has no effect.
        state.f.cancel(true);
    }

    private class ListenerState
    {
        final UpdateListener listener;

        final ScheduledFuture f;

        ListenerState(UpdateListener listener, long timeout)
        {
            if (timeout <= 0)
                throw new IllegalArgumentException("timeout <= 0");
            this.listener = listener;
            f = scheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    listener.updated();
                    listeners.remove(ListenerState.this);
                }
            }, timeout, TimeUnit.MILLISECONDS);
        }

        /**
         * An exception from the listener is logged and treated as false, so the listener stays
         * registered until it returns true or times out.
         */
        boolean call()
        {
            boolean updated;
            try {
                updated = listener.updated();
            } catch (Exception e) {
                if (logger.isErrorEnabled())
                    logger.error("Internal error", e);
                updated = false;
            }
            return updated;
        }
    }

    public interface UpdateListener
    {
        boolean updated();
    }
}
