/*
 * Logs each connection-state, provide, interest and debug callback at debug level under a logger
 * named after the given name, then hands the identical call to the matching delegate as a task on
 * the given executor. The calling thread only logs and submits, so the delegate runs later on an
 * executor thread rather than on the caller's. Connection-state events go to the connection-state
 * delegate, provide and interest events to their own delegates, and every DebugListener callback
 * to the debug delegate. A null delegate turns its callbacks into log-only calls.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.security.permission.PermissionMap;
import com.valvotia.iot.client.ConnectionState;
import com.valvotia.iot.client.ConnectionStateListener;
import com.valvotia.iot.client.DebugListener;
import com.valvotia.iot.client.InterestListener;
import com.valvotia.iot.client.ProvideListener;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoggingListener implements ConnectionStateListener, ProvideListener, InterestListener, DebugListener {

	private final Logger logger;
	/**
	 * Any of these delegates may be null. Each method checks its own delegate before submitting,
	 * so a missing one costs only the log line.
	 */
	private final ConnectionStateListener connectionStateListener;
	private final ProvideListener provideListener;
	private final InterestListener interestListener;
	private final DebugListener debugListener;
	/**
	 * Runs every delegate call. With a single-thread executor the delegates see callbacks in
	 * submission order; with several threads, two callbacks may reach a delegate out of order or
	 * at the same time.
	 */
	private final ExecutorService executor;

	LoggingListener(String name, ExecutorService executor, ConnectionStateListener connectionStateListener,
			ProvideListener provideListener, InterestListener interestListener, DebugListener debugListener) {
		// The logger category contains the given name, so each instance's output can be enabled or
		// filtered on its own.
		this.logger = LoggerFactory.getLogger("LoggingListener(" + name + ")");
		this.connectionStateListener = connectionStateListener;
		this.provideListener = provideListener;
		this.interestListener = interestListener;
		this.debugListener = debugListener;
		this.executor = executor;
	}

	@Override
	public void connectionStateChanged(final ConnectionState state, final IoTException e) {

		// The isDebugEnabled check skips building the arguments, including e.toString(), when
		// debug output is off. toString() logs the exception's one-line description, and the
		// conditional passes null through so a null exception does not throw.
		if (logger.isDebugEnabled())
			logger.debug("connectionStateChanged(state={}, e={})", state, e == null ? null : e.toString());

		// Submission comes after logging, so the log line is written before the delegate runs. The
		// Future returned by submit is dropped, so an exception thrown by the delegate is not seen
		// by this method.
		if (connectionStateListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					// Runs on an executor thread; state and e are the final values captured when
					// the callback arrived.
					connectionStateListener.connectionStateChanged(state, e);
				}

			});
	}

	@Override
	public void provideAdded(final ObjectID objectID, final InterfaceID interfaceID) {
		if (logger.isDebugEnabled())
			logger.debug("provideAdded(objectID={}, interfaceID={})", objectID, interfaceID);
		// If the executor has been shut down, submit throws RejectedExecutionException on the
		// caller's thread, after the log line has already been written.
		if (provideListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					provideListener.provideAdded(objectID, interfaceID);
				}

			});

	}

	@Override
	public void provideRemoved(final ObjectID objectID, final InterfaceID interfaceID) {
		if (logger.isDebugEnabled())
			logger.debug("provideRemoved(objectID={}, interfaceID={})", objectID, interfaceID);
		if (provideListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					provideListener.provideRemoved(objectID, interfaceID);
				}

			});

	}

	@Override
	public void interestAdded(final ObjectID objectID, final InterfaceID interfaceID,
			final InterestLevel interestLevel) {
		if (logger.isDebugEnabled())
			logger.debug("interestAdded(objectID={}, interfaceID={}, interestLevel={})", objectID, interfaceID,
					interestLevel);
		if (interestListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					// The interest level is passed on unchanged, along with the object and
					// interface identifiers.
					interestListener.interestAdded(objectID, interfaceID, interestLevel);
				}

			});

	}

	@Override
	public void interestRemoved(final ObjectID objectID, final InterfaceID interfaceID,
			final InterestLevel interestLevel) {
		if (logger.isDebugEnabled())
			logger.debug("interestRemoved(objectID={}, interfaceID={}, interestLevel={})", objectID, interfaceID,
					interestLevel);
		if (interestListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					interestListener.interestRemoved(objectID, interfaceID, interestLevel);
				}

			});

	}

	@Override
	public void socketOpened() {
		if (logger.isDebugEnabled())
			logger.debug("socketOpened()");
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.socketOpened();
				}

			});

	}

	@Override
	public void sent(final Packet packet) {
		if (logger.isDebugEnabled())
			logger.debug("sent(packet={})", packet);
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					// The same Packet object is handed to the delegate, so the delegate sees the
					// packet as it is when the task runs, not when sent was called.
					debugListener.sent(packet);
				}

			});

	}

	@Override
	public void received(final Packet packet) {
		if (logger.isDebugEnabled())
			logger.debug("received(packet={})", packet);
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.received(packet);
				}

			});

	}

	@Override
	public void dpsNegotiationComplete(final byte dnpVersion, final byte dppVersion) {
		if (logger.isDebugEnabled())
			logger.debug("dpsNegotiationComplete(dnpVersion={}, dppVersion={})", dnpVersion, dppVersion);
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.dpsNegotiationComplete(dnpVersion, dppVersion);
				}

			});

	}

	@Override
	public void dpsNegotiationFailed(final IoTException reason) {
		if (logger.isDebugEnabled())
			logger.debug("dpsNegotiationFailed(reason={})", reason == null ? null : reason.toString());
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.dpsNegotiationFailed(reason);
				}

			});

	}

	@Override
	public void dspNegotiationComplete(final Set<Short> sendAppids, final Set<Short> receiveAppids) {
		if (logger.isDebugEnabled())
			logger.debug("dspNegotiationComplete(sendAppids={}, receiveAppids={})", sendAppids, receiveAppids);
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					// The same Set instances are handed over without copying. Changes the caller
					// makes to them after this returns can be visible to the delegate.
					debugListener.dspNegotiationComplete(sendAppids, receiveAppids);
				}

			});

	}

	@Override
	public void dspNegotiationFailed(final IoTException reason) {
		if (logger.isDebugEnabled())
			logger.debug("dspNegotiationFailed(reason={})", reason == null ? null : reason.toString());
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.dspNegotiationFailed(reason);
				}

			});

	}

	@Override
	public void trpValidationComplete(final SourceID assignedSID) {
		if (logger.isDebugEnabled())
			logger.debug("trpValidationComplete(assignedSID={})", assignedSID);
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.trpValidationComplete(assignedSID);
				}

			});

	}

	@Override
	public void trpValidationFailed(final IoTException reason) {
		if (logger.isDebugEnabled())
			logger.debug("trpValidationFailed(reason={})", reason == null ? null : reason.toString());
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.trpValidationFailed(reason);
				}

			});

	}

	@Override
	public void tepSessionComplete(final int duration, final PermissionMap clientPermission,
			final PermissionMap serverPermissions) {
		if (logger.isDebugEnabled())
			logger.debug("tepSessionComplete(duration={}, clientPermission={}, serverPermissions={})", duration,
					clientPermission, serverPermissions);
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					// The duration and both permission maps are forwarded unchanged; this class
					// does not read or check them.
					debugListener.tepSessionComplete(duration, clientPermission, serverPermissions);
				}

			});

	}

	@Override
	public void tepSessionFailed(final IoTException reason) {
		if (logger.isDebugEnabled())
			logger.debug("tepSessionFailed(reason={})", reason == null ? null : reason.toString());
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.tepSessionFailed(reason);
				}

			});

	}

	@Override
	public void tepExtendComplete(final PermissionMap clientPermission, final PermissionMap serverPermissions) {
		if (logger.isDebugEnabled())
			logger.debug("tepExtendComplete(clientPermission={}, serverPermissions={})", clientPermission,
					serverPermissions);
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.tepExtendComplete(clientPermission, serverPermissions);
				}

			});

	}

	@Override
	public void tepExtendFailed(final IoTException reason) {
		if (logger.isDebugEnabled())
			logger.debug("tepExtendFailed(reason={})", reason == null ? null : reason.toString());
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.tepExtendFailed(reason);
				}

			});

	}

	@Override
	public void tepRekeyComplete(final int duration, final PermissionMap clientPermission,
			final PermissionMap serverPermissions) {
		if (logger.isDebugEnabled())
			logger.debug("tepRekeyComplete(duration={}, clientPermission={}, serverPermissions={})", duration,
					clientPermission, serverPermissions);
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.tepRekeyComplete(duration, clientPermission, serverPermissions);
				}

			});

	}

	@Override
	public void tepRekeyFailed(final IoTException reason) {
		if (logger.isDebugEnabled())
			logger.debug("tepRekeyFailed(reason={})", reason == null ? null : reason.toString());
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.tepRekeyFailed(reason);
				}

			});

	}

	@Override
	public void connectionTerminated(final IoTException reason) {
		// connectionTerminated is routed to the debug delegate, not the connection-state delegate.
		// The connection-state listener hears only what arrives through connectionStateChanged.
		if (logger.isDebugEnabled())
			logger.debug("connectionTerminated(reason={})", reason == null ? null : reason.toString());
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.connectionTerminated(reason);
				}

			});

	}

	@Override
	public void socketClosed() {
		if (logger.isDebugEnabled())
			logger.debug("socketClosed()");
		if (debugListener != null)
			executor.submit(new Runnable() {

				@Override
				public void run() {
					debugListener.socketClosed();
				}

			});

	}

}
