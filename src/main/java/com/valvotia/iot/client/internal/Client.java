/*
 * Runs one client connection to a peer and the client API built on it. A task scheduled every five
 * seconds reconnects once the reconnect time has passed, ends an expired session, or rekeys one
 * that is close to expiring. Connecting is a chain of asynchronous stages: socket open, DPS
 * negotiation, DSP negotiation, TRP validation, then TEP session. Each stage starts the next only
 * on success and terminates the connection on failure. Outbound packets must pass appid, scope and
 * permission checks before they are written, and inbound PDUs are checked and then dispatched by
 * appid to a processor. All stages share one State object, which closed() resets before the next
 * attempt.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.AsyncCallback;
import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceDefinition;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.interfaces.Event;
import com.valvotia.dof.core.interfaces.Method;
import com.valvotia.dof.core.interfaces.Property;
import com.valvotia.dof.core.negotiation.LosslessNegotiationConfig;
import com.valvotia.dof.core.packet.Command;
import com.valvotia.dof.core.packet.DPSWrapper;
import com.valvotia.dof.core.packet.DefaultPacketInterpreter;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.packet.PacketInterpreter;
import com.valvotia.dof.core.packet.dpp.DPPNodeDownCommand;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.permission.IAmPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.ProtocolVersions;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dps.DPSNegotiationPDU;
import com.valvotia.dof.protocol.dsp.DSPStateMachine;
import com.valvotia.iot.client.ConnectionState;
import com.valvotia.iot.client.ConnectionStateListener;
import com.valvotia.iot.client.DebugListener;
import com.valvotia.iot.client.GetResult;
import com.valvotia.iot.client.InvokeResult;
import com.valvotia.iot.client.IoTCallback;
import com.valvotia.iot.client.IoTClientConfig;
import com.valvotia.iot.client.IoTFuture;
import com.valvotia.iot.client.ProviderCallback;
import com.valvotia.iot.client.RegistrationListener;
import com.valvotia.iot.client.SetResult;
import com.valvotia.iot.client.SubscriptionListener;
import com.valvotia.iot.client.exception.ConnectFailedException;
import com.valvotia.iot.client.exception.ConnectionTerminatedException;
import com.valvotia.iot.client.exception.NegotiationException;
import com.valvotia.iot.client.exception.TimeoutException;
import com.valvotia.iot.client.internal.tcp.TCPConnection;
import com.valvotia.iot.client.internal.util.PassThroughCallback;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection calls back into this class through received() and closed(). Every processor is
 * given this instance so it can send, terminate and create operation IDs.
 */
public class Client implements ConnectionListener {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Milliseconds between runs of the periodic connect/expiry/rekey check, so a due reconnect can
	 * wait up to this long.
	 */
	private static final int PERIODIC_PERIOD = 5000;
	/**
	 * Handed to TCPConnection as its socket timeout.
	 */
	private static final int SOCKET_TIMEOUT = 10000;

	// The unsecure SID is used for unsecure connections as the SID of all unsecure objects.
	private final SourceID unsecureSID = SourceID.generate();

	/**
	 * One counter serves both unsecure and secure operation IDs, so the two kinds never reuse a
	 * number until it wraps.
	 */
	private final AtomicInteger opcnt = new AtomicInteger(0);
	/**
	 * Earliest wall-clock millisecond at which the periodic task may call beginConnect. It starts
	 * at 0, so the first run connects at once. closed() pushes it forward by the reconnect period,
	 * and waitConnected pulls it back to now.
	 */
	private final AtomicLong reconnectTime = new AtomicLong(0);
	private final ExecutorService executor;
	private final ExecutorService callbackExecutor;
	private final ScheduledExecutorService scheduledExecutor;
	private final IoTClientConfig config;
	private final ConnectionStateListener connectionStateListener;
	private final DebugListener debugListener;
	private final State state;
	private final Connection connection;
	private final DPSProcessor dpsProcessor;
	private final DSPProcessor dspProcessor;
	private final DPPProcessor dppProcessor;
	private final TRPProcessor trpProcessor;
	private final TEPProcessor tepProcessor;
	private final OAPProcessor oapProcessor;
	private final PacketInterpreter packetInterpreter;
	private final SidQueryProcessor sidQueryProcessor;
	private final UpdateHandler connectionStateUpdateHandler;

	public Client(IoTClientConfig config) {
		String name = config.getName();
		ThreadFactory poolThreadFactory = new ThreadFactoryBuilder().setNameFormat(name + "-pool%d").build();
		ThreadFactory scheduledThreadFactory = new ThreadFactoryBuilder().setNameFormat(name + "-scheduled%d").build();

		executor = Executors.newCachedThreadPool(poolThreadFactory);
		// This is the same pool as executor, so destroy shuts one pool down through both fields.
		callbackExecutor = executor;
		// A single thread, so all scheduled work, including the periodic check, runs one task at a
		// time.
		scheduledExecutor = Executors.newScheduledThreadPool(1, scheduledThreadFactory);

		this.config = config;
		// One LoggingListener wraps the configured listeners and serves as both the
		// connection-state listener and the debug listener. It is also passed twice to
		// OAPProcessor.
		LoggingListener loggingListener = new LoggingListener(config.getName(), callbackExecutor, config.getConnectionStateListener(), config.getProvideListener(), config.getInterestListener(), config.getDebugListener());
		connectionStateListener = loggingListener;
		debugListener = loggingListener;
		state = new State(this);
		connection = new TCPConnection(config, state, SOCKET_TIMEOUT);

		// Terms offered in DSP negotiation: AES supported; TEP, CCM, OAP and sending TRP required;
		// receiving TRP denied.
		LosslessNegotiationConfig negotiationConfig = new LosslessNegotiationConfig()
				.withAESSupported(true)
				.withTEPDesire(LosslessNegotiationConfig.Desire.REQUIRED)
				.withCCMDesire(LosslessNegotiationConfig.Desire.REQUIRED)
				.withOAPDesire(LosslessNegotiationConfig.Desire.REQUIRED)
				.withTRPSendDesire(LosslessNegotiationConfig.Desire.REQUIRED)
				.withTRPReceiveDesire(LosslessNegotiationConfig.Desire.DENIED);

		dpsProcessor = new DPSProcessor(state, this);
		dspProcessor = new DSPProcessor(negotiationConfig, state, this);
		dppProcessor = new DPPProcessor(state, this);
		trpProcessor = new TRPProcessor(config.getCredentials(), state, this);
		tepProcessor = new TEPProcessor(state, this, false);
		oapProcessor = new OAPProcessor(state, this, loggingListener, loggingListener);
		packetInterpreter = new DefaultPacketInterpreter(state);
		sidQueryProcessor = new SidQueryProcessor(this);
		connectionStateUpdateHandler = new UpdateHandler(executor, scheduledExecutor);

		// Read once and compared in milliseconds against the session expiration. For example, with
		// a threshold of 60000 and expiration 50000 ms away, the periodic task rekeys.
		final long rekeyThreshold = tepProcessor.getRekeyThreshold();


		//Periodic
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Reconnects only while CLOSED and after the back-off set by closed() or
				// waitConnected has elapsed.
				if (state.getConnectionState() == ConnectionState.CLOSED && System.currentTimeMillis() >= reconnectTime.get()) {
					if (logger.isTraceEnabled()) {
						logger.trace("Connection is closed, attempting to connect.");
					}
					beginConnect();
				} else if (state.getConnectionState() == ConnectionState.OPEN && state.getSessionExpiration() < System.currentTimeMillis()) {
					if (logger.isWarnEnabled()) {
						logger.warn("Session expired without rekey");
					}
					tepProcessor.endSession();
				} else if (state.getConnectionState() == ConnectionState.OPEN && state.getSessionExpiration() < System.currentTimeMillis() + rekeyThreshold) {
					if (logger.isTraceEnabled()) {
						logger.trace("Session expiring soon, rekeying");
					}
					rekey();
				}


			}
		}, 0, PERIODIC_PERIOD, TimeUnit.MILLISECONDS);
	}

	/**
	 * Marks the state destroyed first, then tries to leave the connection cleanly before shutting
	 * down the pools and the connection.
	 */
	public void destroy() {
		state.setDestroyed(true);
		if (state.getConnectionState() != ConnectionState.CLOSED) {
			ValidatedCredentials creds = state.getCredentials();
			SourceID id = creds == null ? unsecureSID : creds.getSid();
			// Announces this node going down, using the validated SID if credentials exist and the
			// unsecure SID otherwise. Termination runs from the send's completion callback, and
			// only when the send finished without an error.
			sendAndTerminate(new Command(null, 0, 0, 0, state.getScope(), true, new DPPNodeDownCommand(id)), new IoTException("Destroyed"));
		} else {
			terminateConnection(new IoTException("Destroyed"));
		}
		executor.shutdown();
		callbackExecutor.shutdown();
		scheduledExecutor.shutdown();
		connection.destroy();
	}

	public void interest(ObjectID objectID, InterfaceID interfaceID, InterestLevel interestLevel) {
		oapProcessor.interest(objectID, interfaceID, interestLevel);
	}


	public void cancelInterest(ObjectID objectID, InterfaceID interfaceID, InterestLevel interestLevel) {
		oapProcessor.cancelInterest(objectID, interfaceID, interestLevel);
	}

	/**
	 * Completes when the connection is OPEN, when the deadline has passed at the time the listener
	 * is polled, or when a PENDING-to-CLOSED transition is observed. The listener returns true to
	 * finish and false to keep waiting. For example, with a timeout of 3000 and the connection
	 * reaching OPEN after 800 ms, the future completes normally at that update.
	 */
	public IoTFuture<Void> waitConnected(final long timeout) {
		if (logger.isTraceEnabled()) {
			logger.trace("awaitConnection({})", timeout);
		}

		if (state.getConnectionState() == ConnectionState.CLOSED) {
			if (logger.isTraceEnabled()) {
				logger.trace("Waiting on closed connection, setting reconnect time to now.");
			}

			// Skips the remaining reconnect back-off so the next periodic run, within 5000 ms,
			// starts connecting.
			reconnectTime.set(System.currentTimeMillis());
		}

		final long end = System.currentTimeMillis() + timeout;
		final IoTFuture<Void> f = new IoTFuture<>();
		// Seeded with the current state, so a wait begun while CLOSED fails only after it has
		// first seen PENDING and then CLOSED. Seeing CLOSED alone does not fail it.
		final AtomicReference<ConnectionState> prevState = new AtomicReference<>(state.getConnectionState());
		connectionStateUpdateHandler.addListener(new UpdateHandler.UpdateListener() {
			@Override
			public boolean updated() {
				boolean ret;
				ConnectionState s = state.getConnectionState();

				if (s == ConnectionState.OPEN) {
					if (logger.isTraceEnabled()) {
						logger.trace("awaitConnection complete");
					}

					f.complete(null);
					ret = true;
				} else if (System.currentTimeMillis() >= end) {
					if (logger.isTraceEnabled()) {
						logger.trace("awaitConnection timemout");
					}

					f.completeExceptionally(new TimeoutException());
					ret = true;
				} else if (prevState.get() == ConnectionState.PENDING && s == ConnectionState.CLOSED) {
					IoTException e = state.getTerminateReason();
					if (e == null) {
						e = new ConnectFailedException("Unknown reason");
					}

					if (logger.isTraceEnabled()) {
						logger.trace("awaitConnection failed with exception ", e);
					}

					f.completeExceptionally(e);
					ret = true;
				} else {
					// Remembers the last state seen so the next update can detect the
					// PENDING-to-CLOSED transition.
					prevState.set(s);
					ret = false;
				}
				return ret;
			}
		}, timeout);


		return f;
	}

	/**
	 * Connection wait and provider wait share one deadline. For example, with a timeout of 5000
	 * and the connection opening after 1200 ms, waitProvide is given 3800.
	 */
	public IoTFuture<ObjectID> waitProvider(final ObjectID objectID, final InterfaceID interfaceID, final int timeout) {
		if (logger.isTraceEnabled()) {
			logger.trace("awaitProvider({}, {}, {})", objectID, interfaceID, timeout);
		}

		final long end = System.currentTimeMillis() + timeout;
		final IoTFuture<ObjectID> f = new IoTFuture<>();

		waitConnected(timeout).handle(new IoTCallback<Void>() {
			@Override
			public void complete(Void result, IoTException e) {
				if (e != null) {
					f.completeExceptionally(e);
				} else {
					long remaining = end - System.currentTimeMillis();
					oapProcessor.waitProvide(objectID, interfaceID, remaining).handle(new PassThroughCallback<>(f));
				}
			}
		}, executor);

		return f;
	}

	/**
	 * Waits for the connection, then hands the OAP get only the time left until the shared
	 * deadline. Errors are forwarded into f unchanged.
	 */
	public IoTFuture<GetResult> get(final ObjectID objectID, final InterfaceID interfaceID, final Property property, final long timeout) {
		if (logger.isTraceEnabled()) {
			logger.trace("get({}, {}, {}, {})", objectID, interfaceID, property, timeout);
		}

		final IoTFuture<GetResult> f = new IoTFuture<>();
		final long end = System.currentTimeMillis() + timeout;
		waitConnected(timeout).handle(new IoTCallback<Void>() {
			@Override
			public void complete(Void result, IoTException ex) {
				if (ex != null) {
					f.complete(null, ex);
				} else {
					long remaining = end - System.currentTimeMillis();
					oapProcessor.get(objectID, interfaceID, property, remaining).handle(new PassThroughCallback<>(f));
				}
			}
		}, executor);
		return f;
	}

	/**
	 * Same deadline-sharing pattern as get: the time spent waiting for the connection is
	 * subtracted from what the OAP set receives.
	 */
	public IoTFuture<SetResult> set(final ObjectID objectID, final InterfaceID interfaceID, final Property property, final Value value, final long timeout) {
		if (logger.isTraceEnabled()) {
			logger.trace("set({}, {}, {}, {}, {})", objectID, interfaceID, property, value, timeout);
		}
		final IoTFuture<SetResult> f = new IoTFuture<>();
		final long end = System.currentTimeMillis() + timeout;
		waitConnected(timeout).handle(new IoTCallback<Void>() {
			@Override
			public void complete(Void result, IoTException ex) {
				if (ex != null) {
					f.completeExceptionally(ex);
				} else {
					long remaining = end - System.currentTimeMillis();
					oapProcessor.set(objectID, interfaceID, property, value, remaining).handle(new PassThroughCallback<>(f));
				}
			}
		}, executor);
		return f;
	}

	/**
	 * Same deadline-sharing pattern for method invocation. The arguments list is passed through to
	 * the OAP processor as given.
	 */
	public IoTFuture<InvokeResult> invoke(final ObjectID objectID, final InterfaceID interfaceID, final Method method, final List<Value> arguments, final long timeout) {
		if (logger.isTraceEnabled()) {
			logger.trace("invoke({}, {}, {}, {}, {})", objectID, interfaceID, method, arguments, timeout);
		}
		final IoTFuture<InvokeResult> f = new IoTFuture<>();
		final long end = System.currentTimeMillis() + timeout;
		waitConnected(timeout).handle(new IoTCallback<Void>() {
			@Override
			public void complete(Void result, IoTException e) {
				if (e != null) {
					f.complete(null, e);
				} else {
					long remaining = end - System.currentTimeMillis();
					oapProcessor.invoke(objectID, interfaceID, method, arguments, remaining).handle(new PassThroughCallback<>(f));
				}
			}
		}, executor);
		return f;
	}

	/**
	 * These provider, notification and listener calls go straight to the OAP processor and do not
	 * wait for a connection here.
	 */
	public void provide(ObjectID objectID, InterfaceDefinition interfaceDefinition, ProviderCallback providerCallback) {
		oapProcessor.provide(objectID, interfaceDefinition, providerCallback);
	}

	public void cancelProvide(ObjectID objectID, InterfaceID interfaceID) {
		oapProcessor.cancelProvide(objectID, interfaceID);
	}

	public void changed(ObjectID objectID, InterfaceID interfaceID, Property property) {
		oapProcessor.changed(objectID, interfaceID, property);
	}

	public void signal(ObjectID objectID, InterfaceID interfaceID, Event event, List<Value> arguments) {
		oapProcessor.signal(objectID, interfaceID, event, arguments);
	}

	public void subscribe(ObjectID objectID, InterfaceID interfaceID, Property property, int minDelta, SubscriptionListener callback) {
		oapProcessor.subscribe(objectID, interfaceID, property, minDelta, callback);
	}

	public void register(ObjectID objectID, InterfaceID interfaceID, Event event, RegistrationListener registrationListener) {
		oapProcessor.register(objectID, interfaceID, event, registrationListener);
	}

	public void cancelSubscribe(ObjectID objectID, InterfaceID interfaceID, Property property) {
		oapProcessor.cancelSubscribe(objectID, interfaceID, property);
	}

	public void cancelRegister(ObjectID objectID, InterfaceID interfaceID, Event event) {
		oapProcessor.cancelRegister(objectID, interfaceID, event);
	}

	ExecutorService getExecutor() {
		return executor;
	}

	ExecutorService getCallbackExecutor() {
		return callbackExecutor;
	}

	ScheduledExecutorService getScheduledExecutor() {
		return scheduledExecutor;
	}



	private void beginConnect() {
		if (logger.isTraceEnabled()) {
			logger.trace("beginConnect()");
		}

		// Does nothing if the socket already reports connected. This keeps the state from being
		// moved back to PENDING.
		if (connection.isConnected()) {
			if (logger.isTraceEnabled()) {
				logger.trace("Already connected");
			}
		} else {
			state.setConnectionState(ConnectionState.PENDING);
			connectionStateListener.connectionStateChanged(ConnectionState.PENDING, null);
			// Waiters must see PENDING before a later CLOSED, because that transition is how
			// waitConnected detects a failed attempt.
			connectionStateUpdateHandler.update();
			openSocket();
		}

	}


	/**
	 * On failure, records the reason in state and reports CLOSED to listeners and waiters. On
	 * success, starts DPS negotiation on the open socket.
	 */
	private void openSocket() {
		connection.connect().handle(new IoTCallback<Void>() {
			@Override
			public void complete(Void result, IoTException ex) {
				if (ex != null) {
					if (logger.isTraceEnabled()) {
						logger.trace("Failed to open socket", ex);
					}
					state.setTerminated(ex);
					connectionStateListener.connectionStateChanged(ConnectionState.CLOSED, null);
					connectionStateUpdateHandler.update();
				} else {
					debugListener.socketOpened();
					dpsNegotiate();
				}
			}
		});
	}

	/**
	 * Non-IoTException failures are wrapped in NegotiationException so terminateConnection always
	 * receives an IoTException. On success, DSP negotiation follows.
	 */
	private void dpsNegotiate() {
		dpsProcessor.beginNegotiate(new AsyncCallback<DPSNegotiationPDU>() {
			@Override
			public void complete(DPSNegotiationPDU ack, Throwable throwable) {
				if (throwable != null) {
					IoTException e;
					if (throwable instanceof IoTException) {
						e = (IoTException) throwable;
					} else {
						e = new NegotiationException("DPS negotiation failed", throwable);
					}

					debugListener.dpsNegotiationFailed(e);
					terminateConnection(e);
				} else {
					debugListener.dpsNegotiationComplete(ack.getDNPVersion(), ack.getDPPVersion());
					dspNegotiate();
				}
			}
		});
	}


	/**
	 * Same wrapping rule as the DPS stage. On success, the negotiated send and receive results are
	 * reported, then TRP validation starts.
	 */
	private void dspNegotiate() {
		dspProcessor.beginNegotiation(new AsyncCallback<NegotiationResult>() {
			@Override
			public void complete(NegotiationResult result, Throwable throwable) {
				if (throwable != null) {
					IoTException e;
					if (throwable instanceof IoTException) {
						e = (IoTException) throwable;
					} else {
						e = new NegotiationException("DSP negotiation failed", throwable);
					}

					debugListener.dspNegotiationFailed(e);
					terminateConnection(e);
				} else {
					debugListener.dspNegotiationComplete(result.getSend(), result.getReceive());
					validate();
				}
			}
		});
	}


	/**
	 * Resolves and validates the configured credentials. The resulting SID is what
	 * establishSession and createSecureOPID rely on.
	 */
	private void validate() {
		trpProcessor.resolveValidate().handle(new IoTCallback<ValidatedCredentials>() {
			@Override
			public void complete(ValidatedCredentials validatedCredentials, IoTException ex) {
				if (ex != null) {
					debugListener.trpValidationFailed(ex);
					terminateConnection(ex);
				} else {
					debugListener.trpValidationComplete(validatedCredentials.getSid());
					establishSession();
				}
			}
		});
	}

	/**
	 * A session is accepted only if the granted client permission gives an IAm scope with PGIDs
	 * for this client's SID; otherwise it fails with ACCESS_DENIED. The state is set to OPEN
	 * before update() so waiters see OPEN, and OAP is told the connection is up last.
	 */
	private void establishSession() {
		tepProcessor.beginSession(false).handle(new IoTCallback<SessionResult>() {
			@Override
			public void complete(SessionResult result, IoTException ex) {
				if (ex != null) {
					debugListener.tepSessionFailed(ex);
					terminateConnection(ex);
				} else {
					IAmPermission iAm = new IAmPermission(state.getCredentials().getSid());
					PermissionScope iAmScope = result.getClientPermission().getPermissionScope(iAm);
					if (!iAmScope.hasPGIDs()) {
						IoTException ex2 = new AuthenticationException(AuthenticationException.ACCESS_DENIED);
						debugListener.tepSessionFailed(ex2);
						terminateConnection(ex2);
					} else {
						debugListener.tepSessionComplete(result.getDuration(), result.getClientPermission(), result.getServerPermissions());
						state.setConnectionState(ConnectionState.OPEN);
						connectionStateListener.connectionStateChanged(ConnectionState.OPEN, null);
						connectionStateUpdateHandler.update();
						oapProcessor.connectionUp();
					}
				}
			}
		});
	}

	/**
	 * Applies the same IAm check as establishSession but leaves the connection state untouched on
	 * success. Any failure, including a denied IAm scope, terminates the connection.
	 */
	private void rekey() {
		tepProcessor.beginSession(true).handle(new IoTCallback<SessionResult>() {
			@Override
			public void complete(SessionResult result, IoTException ex) {
				if (ex != null) {
					debugListener.tepRekeyFailed(ex);
					terminateConnection(ex);
				} else {
					IAmPermission iAm = new IAmPermission(state.getCredentials().getSid());
					PermissionScope iAmScope = result.getClientPermission().getPermissionScope(iAm);
					if (!iAmScope.hasPGIDs()) {
						IoTException ex2 = new AuthenticationException(AuthenticationException.ACCESS_DENIED);
						debugListener.tepRekeyFailed(ex2);
						terminateConnection(ex2);
					} else {
						debugListener.tepRekeyComplete(result.getDuration(), result.getClientPermission(), result.getServerPermissions());
					}
				}
			}
		});
	}


	void sourceLost(OperationID opid) {
		oapProcessor.sourceLost(opid);
	}

	void cancelAll(SourceID sid) {
		oapProcessor.cancelAll(sid);
	}


	/**
	 * Fire-and-forget: send failures are only logged.
	 */
	void send(Packet packet) {
		send(packet, null);
	}

	/**
	 * Negotiation PDUs go straight to the connection, bypassing the appid and scope checks in
	 * asyncSend.
	 */
	void send(DPSNegotiationPDU negotiationPDU) {
		connection.send(negotiationPDU);
	}

	/**
	 * The runnable runs only when the send completes without an error. Failures are logged,
	 * SendFailedException at trace and anything else at error, and are never passed back to the
	 * caller.
	 */
	void send(Packet packet, final Runnable runnable) {
		asyncSend(packet).handle(new IoTCallback<Void>() {
			@Override
			public void complete(Void result, IoTException ex) {
				try {
					if (ex != null) {
						// Rethrown so the catch blocks below can sort expected send failures from
						// internal errors.
						throw ex;
					}

					if (runnable != null) {
						runnable.run();
					}
				} catch (SendFailedException e) {
					if (logger.isTraceEnabled()) {
						logger.trace("Send failed on connection " + connection, e);
					}
				} catch (Exception e) {
					if(logger.isTraceEnabled()) {
						logger.error("Failed to send on connection " + connection + " with internal error.", e);
					} else if(logger.isErrorEnabled()) {
						logger.error("Failed to send on connection " + connection + " with internal error. {}", e.toString());
					}
				}
			}
		});
	}

	/**
	 * Commands for appids other than DSP and DPPv2 must be in the negotiated send set. The check
	 * is skipped while that set is null or empty, so it applies only once the set is known. For
	 * example, an OAP command is rejected if the set holds only TEP.
	 */
	private IoTFuture<Void> asyncSend(Packet packet) {
		IoTFuture<Void> f;

		if (packet.getAppid() != Appids.DSP &&
				packet.getAppid() != Appids.DPPv2 &&
				packet.isCommand() &&
				state.getSendAppids() != null &&
				!state.getSendAppids().isEmpty() &&
				!state.getSendAppids().contains(packet.getAppid())
				) {
			f = IoTFuture.exceptionallyCompletedFuture(new SendFailedException("Tried to send non-negotiated appid: " + packet.getAppid()));
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("send({})", packet);
			}
			f = new IoTFuture<>();
			final IoTFuture<Void> future = f;
			getSendScope(packet).handle(new IoTCallback<SecurityScope>() {
				@Override
				public void complete(SecurityScope result, IoTException e) {
					if (e != null) {
						future.completeExceptionally(e);
					} else {
						// Replace scope with value determined above
						Packet scopedPacket = packet.withScope(result);
						debugListener.sent(scopedPacket);
						IoTFuture<Void> sendFuture = connection.send(scopedPacket.getPDU());
						sendFuture.handle(new PassThroughCallback<>(future));
					}
				}
			});
		}

		return f;
	}


	/**
	 * The connection is torn down only after this packet has been sent successfully. If the send
	 * fails, this call does not terminate the connection.
	 */
	void sendAndTerminate(Packet packet, final IoTException reason) {

		if (logger.isTraceEnabled()) {
			logger.trace("sendAndTerminate({})", packet, reason);
		}

		//NB no need to check for null. terminateConnection substitutes an 'unknown' reason if reason is null.
		send(packet, new Runnable() {
			@Override
			public void run() {
				terminateConnection(reason);
			}
		});
	}

	/**
	 * Records the reason before closing, because closed() later reads it as the terminate reason
	 * and waitConnected reports it.
	 */
	void terminateConnection(IoTException reason) {
		if (logger.isTraceEnabled()) {
			logger.trace("terminateConnection()", reason);
		}

		IoTException e = reason == null ? new IoTException("Unknown reason") : reason;
		state.setTerminated(e);
		connection.close();
	}


	/**
	 * Before TEP send is finalized, only unscoped packets pass, with a null scope. After that,
	 * packets must be scoped and compatible with the connection scope, and they are narrowed to
	 * the intersection of the two. If permissions are required, the scope is narrowed further by
	 * this side's permission scope, and the send is refused when the receiver is known to lack a
	 * needed complement.
	 */
	private IoTFuture<SecurityScope> getSendScope(Packet packet) {
		IoTFuture<SecurityScope> f;

		if (!state.isTEPSendStateFinalized()) {
			if (packet.getScope() != null) {
				f = IoTFuture.exceptionallyCompletedFuture(new SendFailedException("Cannot send secure packet on unsecure connection"));
			} else {
				f = IoTFuture.completedFuture(null);
			}
		} else if (packet.getScope() == null) {
			f = IoTFuture.exceptionallyCompletedFuture(new SendFailedException("Cannot send unsecure packet on secure connection"));
		} else if (!packet.getScope().isCompatible(state.getScope())) {
			f = IoTFuture.exceptionallyCompletedFuture(new SendFailedException("Packet scope " + packet.getScope() + " is not compatible with connection scope " + state.getScope()));
		} else {
			final PermissionSet requiredPermissions = getRequiredPermissions(packet);

			if (logger.isTraceEnabled()) {
				logger.trace("Outbound packet required permissions: {}", requiredPermissions);
			}

			// Take scope and intersect with connection scope
			final SecurityScope sendScope = packet.getScope().intersect(state.getScope());
			// Nothing to check, so the packet goes out with the plain intersected scope.
			if (requiredPermissions == null || requiredPermissions.isEmpty()) {
				f = IoTFuture.completedFuture(sendScope);
			} else {
				// Flesh out operation scope  with permissionscope
				f = new IoTFuture<>();
				final IoTFuture<SecurityScope> future = f;
				getPermissionScope(requiredPermissions).handle(new IoTCallback<PermissionScope>() {
					@Override
					public void complete(PermissionScope permScope, IoTException e2) {
						if (e2 != null) {
							future.completeExceptionally(e2);
						} else {
							if (logger.isTraceEnabled()) {
								logger.trace("Sending packet on connection {} with period {}. Perm scope: {}", connection, state.getSendPeriod(), permScope);
							}
							// A null or masking scope means this side's grant is still unknown
							// even after an extend; an empty PGID set means it is known and
							// denied.
							if (permScope == null || permScope.isMasking()) {
								future.completeExceptionally(new SendFailedException("Send perm scope is not known or masking. Scope=" + permScope + " perm=" + requiredPermissions + " op=" + packet));
							} else if (permScope.getPgids().isEmpty()) {
								future.completeExceptionally(new SendFailedException("Send permission denied"));
							} else {
								SecurityScope intersectedSendScope = sendScope.intersect(permScope);
								PermissionGrantMap hisGrants = state.getPermissionCache().getHisGrants(state.getSendPeriod());
								// Only complements that are known and denied block the send. A
								// masking, meaning unknown, complement scope lets the packet
								// through.
								for (Permission p : requiredPermissions) {
									if (!p.getComplement().isEmpty()) {
										PermissionScope complementScope = hisGrants.getComplementScope(p);
										if (!complementScope.isMasking() && !complementScope.hasPGIDs()) {
											future.completeExceptionally(new SendFailedException("Receiver permission is known and denied. p=" + p + " complement=" + p.getComplement() + " s=" + complementScope));
											// Leaves the callback so the future is not completed a
											// second time below.
											return;
										}
									}
								}

								future.complete(intersectedSendScope);
							}
						}
					}
				});
			}
		}

		return f;
	}


	/**
	 * Uses this side's cached grants for the current send period. If the result is masking,
	 * meaning unknown, it asks TEP to extend the permissions and passes through that result or
	 * error. Otherwise it returns the cached scope at once.
	 */
	private IoTFuture<PermissionScope> getPermissionScope(PermissionSet requiredPermissions) {
		IoTFuture<PermissionScope> future;
		PermissionScope scope = state.getPermissionCache().getMyGrants(state.getSendPeriod()).getScope(requiredPermissions);
		if (scope.isMasking()) {
			future = new IoTFuture<>();
			final IoTFuture<PermissionScope> f = future;
			tepProcessor.extend(requiredPermissions).handle(new IoTCallback<PermissionScope>() {
				@Override
				public void complete(PermissionScope result, IoTException ex) {

					if (ex != null) {
						debugListener.tepExtendFailed(ex);
					} else {
						PermissionGrantMap myPerms = state.getPermissionCache().getMyGrants(state.getSendPeriod());
						PermissionGrantMap hisPerms = state.getPermissionCache().getHisGrants(state.getReceivePeriod());
						debugListener.tepExtendComplete(myPerms.toPermissionMap(), hisPerms.toPermissionMap());
					}

					// Completes with both values, so an extend failure reaches getSendScope as e2.
					f.complete(result, ex);
				}
			});

		} else {
			future = IoTFuture.completedFuture(scope);
		}
		return future;
	}




	/**
	 * DPS negotiation PDUs go to the DPS processor, and everything else to receivedPacket. A
	 * DropReceiveException only logs, a FatalReceiveException terminates the connection, and any
	 * other exception, such as an unknown appid, is logged while the connection stays up.
	 */
	@Override
	public void received(ProtocolDataUnit pdu) {
		if (logger.isTraceEnabled()) {
			logger.trace("received({})", pdu);
		}

		try {
			if(pdu instanceof DPSNegotiationPDU) {
				dpsProcessor.recv((DPSNegotiationPDU) pdu);
			} else {
				receivedPacket(pdu);
			}
		} catch (DropReceiveException e) {
			if(logger.isTraceEnabled()) {
				logger.trace("Received packet dropped.", e);	
			}
		} catch (FatalReceiveException e) {
			if(logger.isTraceEnabled()) {
				logger.trace("Failed to process received packet. Fatal.", e);
			}
			terminateConnection(e);
		} catch (Exception e) {
			if(logger.isTraceEnabled()) {
				logger.error("Failed to process received packet", e);
			} else if(logger.isErrorEnabled()) {
				logger.error("Failed to process received packet {}", e.toString());
			}
		}
	}

	private void receivedPacket(ProtocolDataUnit pdu) throws Exception {
		DOFProtocolStackPDU dpsPDU = (DOFProtocolStackPDU) pdu;

		// Throw drop on closed connection.
		if (state.isTerminated()) {
			throw new DropReceiveException("Received packet on terminated connection");
		}


		// If this is the first packet, latch dps version
		if(!state.isDPSNegotiationReceived() || !state.isDPSNegotiationSent()) {
			if(dpsPDU.getDNPHeader().getVersion() != ProtocolVersions.DNPv1 ||
					dpsPDU.getDPPHeader().getVersion() != ProtocolVersions.DPPv2) {
				terminateConnection(new NegotiationException("Invalid protocol version"));
			} else {
				state.setDPSNegotiationReceived(true);
				state.setDPSNegotiationSent(true);
			}
		}


		Packet packet = packetInterpreter.toPacket(dpsPDU);

		if (logger.isTraceEnabled()) {
			logger.trace("Packet received - Domain={} Identity={} Packet={}", state.getDomainID(), state.getPeerIdentity(), packet);
		}

		// DSP and DPPv2 pass at any time. Any other appid needs DSP in the OPENED state, and
		// commands must also use a negotiated receive appid; responses are not checked against
		// that set.
		if (packet.getAppid() != Appids.DSP && packet.getAppid() != Appids.DPPv2) {
			if (state.getNegotiationState().getState() != DSPStateMachine.State.OPENED) {
				throw new FatalReceiveException("Negotiation not complete and received appid " + packet.getAppid());
			} else if (packet.isCommand() && !state.getReceiveAppids().contains(packet.getAppid())) {
				throw new FatalReceiveException("Non-negotiated appid " + packet.getAppid() + " received on connection");
			}
		}

		// Once TEP receive is finalized, every packet must carry a security mode period, which
		// selects the sender's grant set used below.
		if (state.isTEPReceiveStateFinalized()) {
			DPSWrapper wrapper = new DPSWrapper(dpsPDU);
			Byte period = wrapper.getSecurityModePeriod();

			if (period == null) {
				throw new FatalReceiveException("Received unsecure packet on secure connection.");
			}


			// For inbound commands with an opid, this also caches the response permissions for the
			// reply this side will send.
			PermissionSet requiredPermissions = getRequiredPermissions(packet);

			if (requiredPermissions == null || requiredPermissions.isEmpty()) {
				// No need to check for permissions. No permission updates. No need to update the future with new Scope.
			} else {
				SecurityScope receiveScope = packet.getScope();

				// Check sender permissions
				PermissionGrantMap grants = state.getPermissionCache().getHisGrants(period);
				PermissionScope permScope = grants.getScope(requiredPermissions);

				if (logger.isTraceEnabled()) {
					logger.trace("Inbound packet {}{} requiredPermissions={}. Sent with scope={}. permScope={}", state.getDomainID(), packet, requiredPermissions, receiveScope, permScope);
				}

				// Three outcomes: no PGIDs and masking means the sender's permission is unknown,
				// so the packet is dropped; no PGIDs without masking means it is denied, also
				// dropped. Otherwise the packet's scope is narrowed by the sender's permission
				// scope before it is dispatched.
				if (!permScope.hasPGIDs() && permScope.isMasking()) {
					if (logger.isTraceEnabled()) {
						logger.trace("Sender permission not known. Perm={} Grants={}", requiredPermissions, grants);
					}
					throw new DropReceiveException("Received packet where sender permission scope is not known. RequiredPermissions=" + requiredPermissions + " Period=" + period);
				} else if (!permScope.hasPGIDs()) {
					throw new DropReceiveException("Received packet where sender permission is denied. RequiredPermissions=" + requiredPermissions);
				} else {
					receiveScope = receiveScope.intersect(permScope);
					packet = packet.withScope(receiveScope);
				}
			}
		}

		debugListener.received(packet);
		sendToAppProcessor(packet);
	}

	/**
	 * Used on both the send and receive paths. A command yields its command permissions and, if it
	 * has an opid, caches its response permissions for (duration + grace) × 1000; for example,
	 * duration 30 and grace 5 give 35000. A response with an opid is looked up in the cache, and a
	 * non-command without an opid needs nothing.
	 */
	private PermissionSet getRequiredPermissions(Packet packet) {
		PermissionSet requiredPermissions;

		if (packet.isCommand()) {
			Command command = (Command) packet;

			// Command permissions based on received command
			requiredPermissions = command.getRequiredCommandPermissions();

			if (packet.getOpid() != null) {
				// Response permissions based on received command, save in cache for when response comes.

				PermissionSet responsePermissions = command.getRequiredResponsePermissions();
				state.getPermissionCache().addResponsePermissions(command.getOpid(), responsePermissions, (command.getDuration() + command.calculateGrace()) * 1000);

				if (logger.isTraceEnabled()) {
					logger.trace("Cached response permissions from command: {}", responsePermissions);
				}
			}
		} else if (packet.getOpid() == null) {
			// No permissions for non-responses so no updates. No need to update the future with new Scope.
			requiredPermissions = PermissionSet.create();
		} else {
			// Retrieve permissions from cache
			requiredPermissions = state.getPermissionCache().getResponsePermissions(packet.getOpid());

			if (logger.isTraceEnabled()) {
				logger.trace("Response required permissions {} retreived from cache for packet {}", requiredPermissions, packet);
			}
		}
		return requiredPermissions;
	}


	/**
	 * An appid with no processor raises IllegalStateException from getAppLayer. In received() that
	 * is logged as an unexpected error and does not terminate the connection.
	 */
	void sendToAppProcessor(Packet packet) throws Exception {
		ApplicationProcessor app = getAppLayer(packet.getAppid());
		app.recv(packet);
	}

	private ApplicationProcessor getAppLayer(int appid) {
		ApplicationProcessor ret;
		switch (appid) {
			case Appids.DSP:
				ret = dspProcessor;
				break;
			case Appids.OAPv1:
				ret = oapProcessor;
				break;
			case Appids.TEPv1:
			// The three TEP appid variants share one processor, as do the three TRP variants
			// below.
			case Appids.TEPv1_TWOFISH_SHA:
			case Appids.TEPv1_SMS4_SHA:
				ret = tepProcessor;
				break;
			case Appids.TRPv1:
			case Appids.TRPv1_TWOFISH_SHA:
			case Appids.TRPv1_SMS4_SHA:
				ret = trpProcessor;
				break;
			case Appids.DPPv2:
				ret = dppProcessor;
				break;
			default:
				throw new IllegalStateException("Unrecognized appid: " + appid);

		}
		return ret;
	}


	/**
	 * Reads the terminate reason before state.reset() clears it, falling back to
	 * ConnectionTerminatedException. The state is set to CLOSED before listeners and waiters are
	 * notified. With a reconnect period of 10000 and checks every 5000 ms, reconnecting starts
	 * 10000 to 15000 ms after the close unless waitConnected pulls it in.
	 */
	@Override
	public void closed() {
		if (logger.isTraceEnabled()) {
			logger.trace("closed()");
		}

		IoTException reason = state.getTerminateReason();
		if (reason == null) {
			reason = new ConnectionTerminatedException();
		}

		debugListener.connectionTerminated(reason);
		state.setConnectionState(ConnectionState.CLOSED);

		connectionStateListener.connectionStateChanged(ConnectionState.CLOSED, reason);
		connectionStateUpdateHandler.update();
		reconnectTime.set(System.currentTimeMillis() + config.getReconnectPeriod());
		debugListener.socketClosed();

		state.reset();
		sidQueryProcessor.reset();
		oapProcessor.connectionDown();
	}

	SourceID getUnsecureSID() {
		return unsecureSID;
	}

	/**
	 * When the counter has reached Integer.MAX_VALUE it is reset to 0 before incrementing, so the
	 * next ID number is 1 instead of overflowing. The counter is shared with createSecureOPID.
	 */
	OperationID createUnsecureOPID() {
		opcnt.compareAndSet(Integer.MAX_VALUE, 0);
		int c = opcnt.incrementAndGet();
		return OperationID.create(unsecureSID, c);
	}

	/**
	 * Requires validated credentials and throws IllegalStateException without them. The counter is
	 * incremented before that check, so a failed call still consumes a number.
	 */
	OperationID createSecureOPID() {
		opcnt.compareAndSet(Integer.MAX_VALUE, 0);
		int c = opcnt.incrementAndGet();
		ValidatedCredentials creds = state.getCredentials();
		if (creds == null) {
			throw new IllegalStateException("creds == null");
		}

		return OperationID.create(creds.getSid(), c);
	}

	SidQueryProcessor getSidQueryProcessor() {
		return sidQueryProcessor;
	}

	/**
	 * Starts a SID query through the DPP processor. Its results are handled outside this class,
	 * through the processor returned by getSidQueryProcessor.
	 */
	void sendSIDQuery() {
		dppProcessor.querySid();
	}
}
