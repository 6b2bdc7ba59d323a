/*
 * Tracks outstanding operations by OperationID: add registers a future plus a scheduled timeout,
 * and response completes the future with the matching Response and cancels its timer. Both maps
 * are concurrent. An entry leaves them either when a response arrives or when its timeout task
 * fires, so whichever comes first decides the outcome and the other finds nothing to complete.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.packet.Response;
import com.valvotia.iot.client.IoTFuture;
import com.valvotia.iot.client.exception.TimeoutException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalOperationStore {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final Map<OperationID, IoTFuture<Response>> futures;
	private final Map<OperationID, ScheduledFuture<?>> scheduledFutures;
	private final ScheduledExecutorService scheduledExecutor;

	public LocalOperationStore(ScheduledExecutorService scheduledExecutor) {
		this.futures = new ConcurrentHashMap<>();
		this.scheduledFutures = new ConcurrentHashMap<>();
		this.scheduledExecutor = scheduledExecutor;
	}

	public IoTFuture<Response> add(final OperationID opid, long timeout) {
		final IoTFuture<Response> future = new IoTFuture<>();
		futures.put(opid, future);

		// Only a positive timeout, in milliseconds, is accepted; zero or a negative value undoes
		// the put and throws, so no untimed entry is left behind.
		if (timeout > 0) {
			ScheduledFuture<?> scheduledFuture = scheduledExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					if (!future.isComplete()) {
						future.completeExceptionally(new TimeoutException());
					}

					futures.remove(opid);
					scheduledFutures.remove(opid);
				}
			}, timeout, TimeUnit.MILLISECONDS);
			scheduledFutures.put(opid, scheduledFuture);
		} else {
			futures.remove(opid);
			throw new IllegalArgumentException("Time out must be greater than zero.");
		}

		return future;
	}

	public void response(final OperationID opid, Response response) {
		// A response for an unknown or already timed-out opid is ignored; cancel(true) stops the
		// pending timeout task for an answered one.
		IoTFuture<Response> future = futures.remove(opid);
		if(future != null) {
			future.complete(response);
		}
		ScheduledFuture<?> scheduled = scheduledFutures.remove(opid);
		if(scheduled != null) {
			scheduled.cancel(true);
		}
	}
	
	public boolean contains(OperationID opid) {
		return futures.containsKey(opid);
	}

	public void response(Response response) {
		response(response.getOpid(), response);
	}
}
