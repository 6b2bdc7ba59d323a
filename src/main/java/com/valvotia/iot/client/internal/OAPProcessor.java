/*
 * Implements the OAP side of a client: it tracks this client's own interests, provides,
 * subscriptions and registrations in four local stores, tracks operations received from other
 * sources in a remote operation store, and exchanges OAP commands and responses for both. Public
 * calls record local state first and send at once only when the connection is open; otherwise
 * connectionUp, checkExpiring, an incoming interest or an incoming provide sends them later.
 * Incoming packets enter through recv, which handles source-ID queries, cancellations and aliases
 * before recvCommand dispatches by opcode or recvResponse completes a pending request. Requests go
 * through sendRequest, which registers a future in localRequests before sending, and every packet
 * leaves through send, which attaches provide aliases and a missing operation ID. A timer calls
 * checkExpiring to renew local operations near expiry and to drop expired remote ones.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceDefinition;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.Type;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.exception.response.InternalException;
import com.valvotia.dof.core.exception.response.ProviderException;
import com.valvotia.dof.core.exception.response.SubscribeRejectedException;
import com.valvotia.dof.core.exception.response.TerminatedException;
import com.valvotia.dof.core.exception.response.UnsupportedException;
import com.valvotia.dof.core.interfaces.Event;
import com.valvotia.dof.core.interfaces.Method;
import com.valvotia.dof.core.interfaces.Property;
import com.valvotia.dof.core.packet.Command;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.packet.Response;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.core.packet.dpp.DPPSourceLostCommand;
import com.valvotia.dof.core.packet.oap.OAPChangeCommand;
import com.valvotia.dof.core.packet.oap.OAPCommandApplication;
import com.valvotia.dof.core.packet.oap.OAPGetCommand;
import com.valvotia.dof.core.packet.oap.OAPGetResponse;
import com.valvotia.dof.core.packet.oap.OAPInterestCommand;
import com.valvotia.dof.core.packet.oap.OAPInternalExceptionResponse;
import com.valvotia.dof.core.packet.oap.OAPInvokeCommand;
import com.valvotia.dof.core.packet.oap.OAPInvokeResponse;
import com.valvotia.dof.core.packet.oap.OAPNoOp;
import com.valvotia.dof.core.packet.oap.OAPProvideCommand;
import com.valvotia.dof.core.packet.oap.OAPProviderExceptionResponse;
import com.valvotia.dof.core.packet.oap.OAPRegisterCommand;
import com.valvotia.dof.core.packet.oap.OAPRegisterResponse;
import com.valvotia.dof.core.packet.oap.OAPSetCommand;
import com.valvotia.dof.core.packet.oap.OAPSetResponse;
import com.valvotia.dof.core.packet.oap.OAPSignalCommand;
import com.valvotia.dof.core.packet.oap.OAPSubscribeCommand;
import com.valvotia.dof.core.packet.oap.OAPSubscribeResponse;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dpp.DPPv2CommandHeaderPDU;
import com.valvotia.iot.client.ConnectionState;
import com.valvotia.iot.client.GetResult;
import com.valvotia.iot.client.InterestListener;
import com.valvotia.iot.client.InvokeResult;
import com.valvotia.iot.client.IoTCallback;
import com.valvotia.iot.client.IoTFuture;
import com.valvotia.iot.client.ProvideListener;
import com.valvotia.iot.client.ProviderCallback;
import com.valvotia.iot.client.RegistrationListener;
import com.valvotia.iot.client.RegistrationState;
import com.valvotia.iot.client.SetResult;
import com.valvotia.iot.client.SubscriptionListener;
import com.valvotia.iot.client.SubscriptionState;
import com.valvotia.iot.client.exception.TimeoutException;
import com.valvotia.iot.client.internal.storage.DefaultLocalInterestStorage;
import com.valvotia.iot.client.internal.storage.DefaultLocalProvideStorage;
import com.valvotia.iot.client.internal.storage.DefaultLocalRegisterStorage;
import com.valvotia.iot.client.internal.storage.DefaultLocalSubscribeStorage;
import com.valvotia.iot.client.internal.storage.DefaultRemoteOperationStorage;
import com.valvotia.iot.client.internal.storage.InterestState;
import com.valvotia.iot.client.internal.storage.LocalInterestState;
import com.valvotia.iot.client.internal.storage.LocalInterestStorage;
import com.valvotia.iot.client.internal.storage.LocalProvideState;
import com.valvotia.iot.client.internal.storage.LocalProvideStorage;
import com.valvotia.iot.client.internal.storage.LocalRegisterState;
import com.valvotia.iot.client.internal.storage.LocalRegisterStorage;
import com.valvotia.iot.client.internal.storage.LocalSubscribeState;
import com.valvotia.iot.client.internal.storage.LocalSubscribeStorage;
import com.valvotia.iot.client.internal.storage.OperationState;
import com.valvotia.iot.client.internal.storage.ProvideState;
import com.valvotia.iot.client.internal.storage.RegisterState;
import com.valvotia.iot.client.internal.storage.RemoteOperationStorage;
import com.valvotia.iot.client.internal.storage.SubscribeState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor that handles all local and remote OAP operations.
 */
public class OAPProcessor implements ApplicationProcessor {

    private static final int PERIODIC_PERIOD = 3000; //Find expiring interests every 3 seconds
    /**
     * Besides choosing which operations checkExpiring resends, this margin is also checked inside
     * sendInterest, sendSubscribe, sendRegister and sendProvide: an operation whose expiration
     * falls before now plus 60000 ms gets its retry count raised and a fresh expiration before it
     * goes out.
     */
    private static final int RETRY_THRESHOLD = 60000; // Interests that will expire in 60 seconds are considered almost expiring

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Receives the listeners passed to subscribe, and is fed state changes and property values
     * from sendSubscribe, retrySubscribe, recvChangeCommand and the paths that react to a lost or
     * removed provider.
     */
    private final SubscribeHandler subscribeHandler = new SubscribeHandler();
    /**
     * Counterpart of subscribeHandler for registrations: gets the listeners passed to register,
     * state changes from sendRegister and retryRegister, and decoded event values from
     * recvSignalCommand.
     */
    private final RegisterHandler registerHandler = new RegisterHandler();

    /**
     * Holds operations that other sources sent here: remote interests and provides, plus the
     * subscribes and registers that local providers accepted. It is emptied by connectionDown and
     * pruned by checkExpiring, cancel, cancelAll and sourceLost; getPrimaryProvide on it decides
     * whether subscribes and registers can be sent at all.
     */
    private final RemoteOperationStorage operationStorage = new DefaultRemoteOperationStorage();
    /**
     * This store and the three below hold this client's own operations; each entry carries the
     * operation ID, retry count and expiration that the send and retry methods read and replace as
     * the operation is renewed.
     */
    private final LocalInterestStorage localInterests = new DefaultLocalInterestStorage();
    private final LocalProvideStorage localProvides = new DefaultLocalProvideStorage();
    private final LocalSubscribeStorage localSubscribes = new DefaultLocalSubscribeStorage();
    private final LocalRegisterStorage localRegisters = new DefaultLocalRegisterStorage();

    private final Client client;
    /**
     * Tells the provide listener given to the constructor when remote provides appear in
     * recvProvide or disappear through expiry or a dropped connection.
     */
    private final ProvideHandler provideHandler;
    /**
     * Tells the interest listener given to the constructor when remote interests are added in
     * recvInterest or removed through expiry or a dropped connection.
     */
    private final InterestHandler interestHandler;
    /**
     * Wakes the listeners added by waitProvide; recvProvide calls update on it after each stored
     * provide.
     */
    private final UpdateHandler provideUpdateHandler;

    /**
     * Pending requests from sendRequest, keyed by operation ID and timed on the client's scheduled
     * executor; recvResponse completes the matching entry.
     */
    private final LocalOperationStore localRequests;

    /**
     * Supplies connection state, credentials, the security scope for every outgoing command and
     * the provide alias table used by processSendAlias and processReceiveAlias.
     */
    private final State state;

    /**
     * Creates a new OAP processor.
     *
     * @param state         the state
     * @param client        the client
     * @param provideListener the provide listener
     * @param interestListener the interest listener
     */
    public OAPProcessor(State state, Client client, ProvideListener provideListener, InterestListener interestListener) {
        // All four arguments are checked before any handler is built or the timer is scheduled, so
        // a failed construction leaves no periodic task running.
        if (state == null) {
            throw new IllegalArgumentException("state == null");
        } else if (client == null) {
            throw new IllegalArgumentException("client == null");
        } else if (provideListener == null) {
            throw new IllegalArgumentException("provideListener == null");
        } else if (interestListener == null) {
            throw new IllegalArgumentException("interestListener == null");
        }

        this.state = state;
        this.client = client;
        this.provideHandler = new ProvideHandler(provideListener);
        this.interestHandler = new InterestHandler(interestListener);
        // The update handler gets both executors from the client, which must therefore already be
        // set up when this processor is created.
        this.provideUpdateHandler = new UpdateHandler(client.getExecutor(), client.getScheduledExecutor());
        this.localRequests = new LocalOperationStore(client.getScheduledExecutor());

        // Runs checkExpiring first after PERIODIC_PERIOD ms and then at the same fixed rate;
        // checkExpiring itself does nothing while the connection is not OPEN.
        client.getScheduledExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkExpiring();
            }
        }, PERIODIC_PERIOD, PERIODIC_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * Records a local interest and sends it if the connection is open; the stored entry is what
     * connectionUp and checkExpiring later resend, so it survives disconnections.
     */
    public void interest(ObjectID objectID, InterfaceID interfaceID, InterestLevel level) {
        if (objectID == null) {
            throw new IllegalArgumentException("objectID == null");
        } else if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        } else if (level == null) {
            throw new IllegalArgumentException("level == null");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("interest(objectID={}, interfaceID={}, level={})", objectID, interfaceID, level);
        }

        // A second call with the same object, interface and level is ignored: the existing entry
        // keeps its operation ID and retry count and nothing is sent.
        LocalInterestState existing = localInterests.get(objectID, interfaceID, level);
        if (existing != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("{} Interest for {}{} already exists.", level, interfaceID, objectID);
            }
        } else {
            // New local operations start with retry 0 and an expiration 4192000 ms ahead;
            // sendInterest turns the time left into the command duration, e.g. about 4192 seconds
            // when sent at once.
            long expiration = System.currentTimeMillis() + 4192000L;
            // Starts with an unsecure operation ID; sendInterest replaces it with a secure one,
            // resets retry to 0 and renews the expiration whenever its source ID differs from the
            // current credentials' source ID.
            OperationID opid = client.createUnsecureOPID();

            LocalInterestState s = new LocalInterestState(objectID, interfaceID, level, opid, 0, expiration);
            localInterests.put(s);

            // When the connection is not open the state stays stored and connectionUp sends it
            // once the connection reports OPEN.
            if (state.getConnectionState() == ConnectionState.OPEN) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Connection is up, sending interest {} now", s);
                }
                sendInterest(objectID, interfaceID, level);
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Connection not up, will send {} when it is", s);
                }
            }
        }
    }

    /**
     * Removes the local interest and, if one existed, tells the network it is over; a missing
     * entry makes this a no-op.
     */
    public void cancelInterest(ObjectID objectID, InterfaceID interfaceID, InterestLevel level) {
        if (logger.isTraceEnabled()) {
            logger.trace("cancelInterest(objectID={}, interfaceID={}, level={})", objectID, interfaceID, level);
        }

        LocalInterestState interestState = localInterests.cancel(objectID, interfaceID, level);
        if (interestState != null) {
            // The cancellation reuses the interest's operation ID and retry with duration 0 and a
            // NoOp payload; recv in this class treats exactly such a command (operation ID set,
            // duration 0) as a cancel of that operation ID.
            Command command = new Command(interestState.getOpid(), 1, interestState.getRetry(), 0,
                    state.getScope(), false, new OAPNoOp());
            send(command);
        }
    }

    /**
     * Records a local provider for one object and interface; broadcast object IDs are refused
     * because a provider must stand for a single object.
     */
    public void provide(ObjectID objectID, InterfaceDefinition interfaceDefinition, ProviderCallback providerCallback) {
        if (objectID == null) {
            throw new IllegalArgumentException("objectID == null");
        } else if (interfaceDefinition == null) {
            throw new IllegalArgumentException("interfaceDefinition == null");
        } else if (providerCallback == null) {
            throw new IllegalArgumentException("providerCallback == null");
        } else if (objectID.isBroadcast()) {
            throw new IllegalArgumentException("objectID.isBroadcast()");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("provide(objectID={}, interfaceID={}, level={})", objectID, interfaceDefinition, providerCallback);
        }

        // Only one provider per object and interface is kept; a second call is ignored, leaving
        // the first callback in place.
        LocalProvideState existing = localProvides.get(objectID, interfaceDefinition.getIID());
        if (existing != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Provider for {}{} already exists.", interfaceDefinition.getIID(), objectID);
            }
        } else {
            long expiration = System.currentTimeMillis() + 4192000L;
            OperationID opid = client.createUnsecureOPID();

            LocalProvideState s = new LocalProvideState(objectID, interfaceDefinition, providerCallback, opid, 0, expiration);
            localProvides.put(s);

            // A provide is only sent while some remote interest exists for the binding; otherwise
            // recvInterest sends it when a matching interest arrives, and checkExpiring keeps
            // renewing it only while interest remains.
            if (state.getConnectionState() == ConnectionState.OPEN && operationStorage.isInterest(Binding.create(interfaceDefinition.getIID(), objectID))) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Connection is up and there is interest, sending provide {} now", s);
                }
                sendProvide(objectID, interfaceDefinition.getIID());
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Connection not up, will send {} when interest is received", s);
                }
            }
        }
    }

    /**
     * Removes the local provider and sends the same duration-0 NoOp cancellation used by
     * cancelInterest, reusing the provide's operation ID and retry.
     */
    public void cancelProvide(ObjectID objectID, InterfaceID interfaceID) {
        if (objectID == null) {
            throw new IllegalArgumentException("objectID == null");
        } else if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        }

        LocalProvideState provideState = localProvides.cancel(objectID, interfaceID);
        if (provideState != null) {
            Command command = new Command(provideState.getOpid(), 1, provideState.getRetry(), 0,
                    state.getScope(), false, new OAPNoOp());
            send(command);
        }
    }

    /**
     * Asynchronously reads a property from whatever provides the object; the returned future
     * completes with the value or with the exception mapped by sendRequest.
     */
    public IoTFuture<GetResult> get(final ObjectID objectID, final InterfaceID interfaceID, final Property property, long timeout) {
        if (objectID == null) {
            throw new IllegalArgumentException("objectID == null");
        } else if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        } else if (property == null) {
            throw new IllegalArgumentException("property == null");
        }

        final IoTFuture<GetResult> f = new IoTFuture<>();

        OAPGetCommand get = new OAPGetCommand(null, Binding.create(interfaceID, objectID), property.getItemID());
        // A null operation ID makes sendRequest allocate a secure one, retry starts at 0, and the
        // null completeOnFinal lets sendRequest choose true for unicast bindings and false
        // otherwise.
        sendRequest(get, null, 0, timeout, null).handle(new IoTCallback<ResponseApplication>() {
            @Override
            public void complete(ResponseApplication result, IoTException e) {
                if (e != null) {
                    f.completeExceptionally(e);
                } else {
                    OAPGetResponse getResponse = (OAPGetResponse) result;
                    // The response may omit the provider ID, in which case the requested object ID
                    // is reported; the value bytes are decoded with the property's own type.
                    GetResult r = new GetResult(getResponse.getProviderID() != null ? getResponse.getProviderID() : objectID, property.getValue(getResponse.getData()));
                    f.complete(r);
                }
            }
        });

        return f;
    }

    /**
     * Writes a property value; the value is serialized from its PDU and sent through sendRequest
     * with the same defaults as get.
     */
    public IoTFuture<SetResult> set(final ObjectID objectID, final InterfaceID interfaceID, Property property,
                                    Value value, long timeout) {
        final IoTFuture<SetResult> f = new IoTFuture<>();

        OAPSetCommand set = new OAPSetCommand(null, Binding.create(interfaceID, objectID), property.getItemID(), value.getPDU().toBytes());
        sendRequest(set, null, 0, timeout, null).handle(new IoTCallback<ResponseApplication>() {
            @Override
            public void complete(ResponseApplication result, IoTException e) {
                if (e != null) {
                    f.completeExceptionally(e);
                } else {
                    OAPSetResponse setResponse = (OAPSetResponse) result;
                    // As in get, a response without a provider ID falls back to the requested
                    // object ID.
                    SetResult r = new SetResult(setResponse.getProviderID() != null ? setResponse.getProviderID() : objectID);
                    f.complete(r);
                }
            }
        });

        return f;
    }

    /**
     * Calls a remote method and completes with the provider ID and the decoded output values, or
     * with the mapped exception.
     */
    public IoTFuture<InvokeResult> invoke(final ObjectID objectID, final InterfaceID interfaceID, final Method method, List<Value> values, long timeout) {
        final IoTFuture<InvokeResult> f = new IoTFuture<>();

        // All input values are packed into one byte array; on the provider side recvInvokeCommand
        // unpacks them with Method.getInputValues.
        OAPInvokeCommand invoke = new OAPInvokeCommand(null, Binding.create(interfaceID, objectID), method.getItemID(), Value.toBytes(values));
        sendRequest(invoke, null, 0, timeout, null).handle(new IoTCallback<ResponseApplication>() {
            @Override
            public void complete(ResponseApplication result, IoTException e) {
                if (e != null) {
                    f.completeExceptionally(e);
                } else {
                    OAPInvokeResponse invokeResponse = (OAPInvokeResponse) result;
                    InvokeResult r = new InvokeResult(invokeResponse.getProviderID() != null ? invokeResponse.getProviderID() : objectID, method.getOutputValues(invokeResponse.getData()));
                    f.complete(r);
                }
            }
        });

        return f;
    }

    /**
     * Pushes a changed property value from a local provider to the remote subscribers recorded in
     * operationStorage by recvSubscribeCommand; with no subscribers nothing happens.
     */
    public void changed(final ObjectID objectID, final InterfaceID interfaceID, final Property property) {
        // Check if the change is valid
        boolean sendChanged = false;
        Set<SubscribeState> subscribeStates = operationStorage.getSubscribes(objectID, interfaceID, property.getItemID());
        if (subscribeStates == null || subscribeStates.isEmpty()) {
            return;
        } else {
            int highestSequence = 0;
            for (SubscribeState state : subscribeStates) {
                // One subscriber whose minimum delta has passed is enough to send to all; e.g.
                // last change 1000 ms ago with a minimum delta of 500 ms sets sendChanged, while
                // 300 ms ago would not.
                if (System.currentTimeMillis() - state.getLastChanged() > state.getMinDelta()) {
                    sendChanged = true;
                }
                if (state.getSequence() > highestSequence) {
                    highestSequence = state.getSequence();
                }
            }
            if (sendChanged) {
                LocalProvideState provide = localProvides.get(objectID, interfaceID);
                // The current value is fetched from the local provider's callback rather than
                // passed in, so the sent value is whatever the provider reports at that moment.
                final ProviderCallback callback = provide.getProviderCallback();
                highestSequence++;
                // The new sequence is one more than the highest any subscriber has seen, reduced
                // modulo 0xFFFF: highest 5 gives 6, highest 65534 gives 0.
                final int finalHighestSequence = highestSequence % 0xFFFF;
                // The provider callback runs on the client's callback executor, so the caller of
                // changed never runs provider code itself.
                client.getCallbackExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        IoTFuture<Value> future = callback.get(objectID, interfaceID, property.getItemID());
                        if (future != null) {
                            future.handle(new IoTCallback<Value>() {
                                @Override
                                public void complete(Value result, IoTException e) {
                                    if (e != null) {
                                        logger.warn("Unable to get value for changed property {}", property, e);
                                        return;
                                    }
                                    // Inside this callback state is the processor's State field
                                    // again, since the loop variable of that name is out of scope
                                    // here; the change command gets a fresh secure operation ID
                                    // and is sent unconditionally once the value arrives.
                                    OAPChangeCommand changeCommand = new OAPChangeCommand(property.getItemID(), Binding.create(interfaceID, objectID), finalHighestSequence, result.getPDU().toBytes());
                                    Command command = new Command(client.createSecureOPID(), 0, 0, 30000, state.getScope(), true, changeCommand);
                                    send(command);
                                    long now = System.currentTimeMillis();
                                    // Here state is the loop's SubscribeState, shadowing the
                                    // field; each subscriber's stored state is replaced with the
                                    // send time and new sequence so the next minimum-delta check
                                    // and sequence calculation build on this change.
                                    for (SubscribeState state : subscribeStates) {
                                        operationStorage.changeSubscribeState(state.withLastChanged(now).withSequence(finalHighestSequence));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends an event to the remote registrations recorded by recvRegisterCommand, after checking
     * that the values match the event's declared parameters in count and, position by position, in
     * type.
     */
    public void signal(ObjectID objectID, InterfaceID interfaceID, Event event, List<Value> values) {
        if (event.getParameters().size() != values.size()) {
            throw new IllegalArgumentException("Value list does not match event parameters list.");
        }
        List<Type> types = event.getParameters();

        for (int i = 0; i < types.size(); i++) {
            if (!types.get(i).isValid(values.get(i))) {
                throw new IllegalArgumentException("Value incorrect type.");
            }
        }

        // With no registered remote listeners the event is dropped without sending anything.
        Set<RegisterState> registerStates = operationStorage.getRegisters(objectID, interfaceID, event.getItemID());
        if (registerStates == null || registerStates.isEmpty()) {
            return;
        } else {
            int highestSequence = 0;
            for (RegisterState state : registerStates) {
                if (state.getSequence() > highestSequence) {
                    highestSequence = state.getSequence();
                }
            }
            highestSequence++;
            // Sequence is one above the highest seen, masked to 16 bits: highest 7 gives 8,
            // highest 65535 gives 65536 & 0xFFFF = 0.
            int finalHighestSequence = highestSequence & 0xFFFF;
            OAPSignalCommand signalCommand = new OAPSignalCommand(event.getItemID(), Binding.create(interfaceID, objectID), finalHighestSequence, Value.toBytes(values));
            // After the loop state again means the processor's State field; the signal goes out
            // with a fresh secure operation ID and completeOnFinal true.
            Command command = new Command(client.createSecureOPID(), 0, 0, 30000, state.getScope(), true, signalCommand);
            send(command);
            for (RegisterState state : registerStates) {
                // Every registration's stored sequence is set to the one just sent so the next
                // signal continues from it.
                operationStorage.changeRegisterState(state.withSequence(finalHighestSequence));
            }
        }
    }

    /**
     * Subscribes to a remote property; the listener hears ACTIVE with the initial value on
     * success, INACTIVE with the cause on failure, and later values through recvChangeCommand.
     */
    public void subscribe(ObjectID objectID, InterfaceID interfaceID, Property property, int minimumDelta,
                          SubscriptionListener subscriptionListener) {
        if (objectID == null) {
            throw new IllegalArgumentException("objectID == null");
        } else if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        } else if (property == null) {
            throw new IllegalArgumentException("property == null");
        } else if (subscriptionListener == null) {
            throw new IllegalArgumentException("subscriptionListener == null");
        }

        if (logger.isInfoEnabled()) {
            logger.info("subscribe({}, {}, {}, {})", objectID, interfaceID, property, subscriptionListener);
        }

        LocalSubscribeState existing = localSubscribes.get(objectID, interfaceID, property.getItemID());
        if (existing != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Subscription on property {} for {}{} already exists.", property, objectID, interfaceID);
            }
        } else {
            // The listener is added before anything is sent so that a fast response or change
            // already finds it.
            subscribeHandler.addSubscribe(objectID, interfaceID, property, subscriptionListener);
            long expiration = System.currentTimeMillis() + 4192000L;
            // Subscriptions start with a secure operation ID and state INACTIVE; the minimum delta
            // is stored so every resend asks for the same rate.
            OperationID opid = client.createSecureOPID();
            LocalSubscribeState subscribeState = new LocalSubscribeState(objectID, interfaceID, property, SubscriptionState.INACTIVE, opid, 0, expiration, minimumDelta);
            localSubscribes.put(subscribeState);

            if (state.getConnectionState() == ConnectionState.OPEN) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Connection is up, sending subscribe {} now", subscribeState);
                }
                // Sending needs a known primary provider for the binding; without one the entry
                // waits until recvProvide retries it or checkExpiring finds one.
                ProvideState provideState = operationStorage.getPrimaryProvide(Binding.create(interfaceID, objectID));
                if (provideState != null) {
                    sendSubscribe(objectID, interfaceID, property, minimumDelta);
                }
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Connection not up, will send {} when it is", subscribeState);
                }
            }
        }
    }

    /**
     * Removes the local subscription and sends the duration-0 NoOp cancellation with its operation
     * ID and retry.
     */
    public void cancelSubscribe(ObjectID objectID, InterfaceID interfaceID, Property property) {
        if (logger.isTraceEnabled()) {
            logger.trace("cancelSubscribe(objectID={}, interfaceID={}, property={}", objectID, interfaceID, property);
        }

        LocalSubscribeState subscribeState = localSubscribes.cancel(objectID, interfaceID, property.getItemID());
        if (subscribeState != null) {
            subscribeState = subscribeState.withSubscriptionState(SubscriptionState.INACTIVE);
            Command command = new Command(subscribeState.getOpid(), 1, subscribeState.getRetry(), 0,
                    state.getScope(), false, new OAPNoOp());
            send(command);
        }
    }

    /**
     * Registers for a remote event; like subscribe, it records an INACTIVE entry with a secure
     * operation ID and sends only when the connection is open and a primary provider is known.
     */
    public void register(ObjectID objectID, InterfaceID interfaceID, Event event, RegistrationListener registrationListener) {
        if (objectID == null) {
            throw new IllegalArgumentException("objectID == null");
        } else if (interfaceID == null) {
            throw new IllegalArgumentException("interfaceID == null");
        } else if (event == null) {
            throw new IllegalArgumentException("event == null");
        } else if (registrationListener == null) {
            throw new IllegalArgumentException("registrationListener == null");
        }

        if (logger.isInfoEnabled()) {
            logger.info("register({}, {}, {}, {})", objectID, interfaceID, event, registrationListener);
        }

        LocalRegisterState existing = localRegisters.get(objectID, interfaceID, event.getItemID());
        if (existing != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Registration on event {} for {}{} already exists.", event, objectID, interfaceID);
            }
        } else {
            // The listener goes in before sending so the ACTIVE or INACTIVE result from
            // sendRegister reaches it.
            registerHandler.addRegister(objectID, interfaceID, event, registrationListener);
            long expiration = System.currentTimeMillis() + 4192000L;
            OperationID opid = client.createSecureOPID();
            LocalRegisterState registerState = new LocalRegisterState(objectID, interfaceID, event, RegistrationState.INACTIVE, opid, 0, expiration);
            localRegisters.put(registerState);

            if (state.getConnectionState() == ConnectionState.OPEN) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Connection is up, sending register {} now", registerState);
                }
                ProvideState provideState = operationStorage.getPrimaryProvide(Binding.create(interfaceID, objectID));
                if (provideState != null) {
                    sendRegister(objectID, interfaceID, event);
                }
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Connection not up, will send {} when it is", registerState);
                }
            }
        }
    }

    /**
     * Removes the local registration and sends the duration-0 NoOp cancellation for its operation
     * ID.
     */
    public void cancelRegister(ObjectID objectID, InterfaceID interfaceID, Event event) {
        if (logger.isTraceEnabled()) {
            logger.trace("cancelRegister(objectID={}, interfaceID={}, event={}", objectID, interfaceID, event);
        }

        LocalRegisterState registerState = localRegisters.cancel(objectID, interfaceID, event.getItemID());
        if (registerState != null) {
            registerState = registerState.withRegistrationState(RegistrationState.INACTIVE);
            Command command = new Command(registerState.getOpid(), 1, registerState.getRetry(), 0,
                    state.getScope(), false, new OAPNoOp());
            send(command);
        }
    }

    /**
     * Completes with the object ID of the best known provider for the binding, or with
     * TimeoutException once the deadline passes.
     */
    public IoTFuture<ObjectID> waitProvide(final ObjectID objectID, final InterfaceID interfaceID, long timeout) {
        if (logger.isTraceEnabled()) {
            logger.trace("waitProvide({}, {}, {})", objectID, interfaceID, timeout);
        }

        final Binding binding = Binding.create(interfaceID, objectID);
        // The deadline is fixed here; each time the update handler calls the listener it checks
        // storage again, and returning false keeps the listener waiting for the next call.
        final long end = System.currentTimeMillis() + timeout;
        final IoTFuture<ObjectID> f = new IoTFuture<>();

        provideUpdateHandler.addListener(new UpdateHandler.UpdateListener() {
            @Override
            public boolean updated() {
                boolean done = true;

                // When a provide is already stored the future completes on the first call to the
                // listener without waiting for a new provide.
                ProvideState p = operationStorage.getBestProvide(binding);
                if (p != null) {

                    f.complete(p.getOid());
                } else if (System.currentTimeMillis() >= end) {
                    f.completeExceptionally(new TimeoutException());
                } else {
                    done = false;
                }

                return done;
            }
        }, timeout);

        return f;
    }

    /**
     * Resends every stored local interest after the connection opens; subscribes and registers
     * wait until a provide arrives, because they need a primary provider.
     */
    void connectionUp() {
        if (state.getConnectionState() == ConnectionState.OPEN) {
            if (logger.isTraceEnabled()) {
                logger.trace("Connection is now up, sending all interest");
            }

            Set<LocalInterestState> set = localInterests.getAll();
            for (LocalInterestState s : set) {
                sendInterest(s.getOid(), s.getIid(), s.getLevel());
            }

            // Not sending provide here because we can only send when there is interest
        }
    }

    void connectionDown() {
        if (logger.isTraceEnabled()) {
            logger.trace("Connection is down, removing remote operations");
        }

        // The remote interests and provides are copied out before clear so the listeners can still
        // be told about each one after storage is empty.
        Set<InterestState> interests = operationStorage.getInterests();
        Set<ProvideState> provides = operationStorage.getProvides();

        operationStorage.clear();

        for (InterestState s : interests) {
            interestHandler.interestRemoved(s.getOid(), s.getIid(), s.getLevel());
        }

        for (ProvideState s : provides) {
            provideHandler.provideRemoved(s.getOid(), s.getIid());
        }
    }

    /**
     * Periodic maintenance, run only while the connection is OPEN, in a fixed order: renew local
     * interests, renew local provides that still have interest, report expired remote interests
     * and provides, then renew local subscribes and registers.
     */
    void checkExpiring() {
        if (state.getConnectionState() == ConnectionState.OPEN) {
            // Loop through expiring interests to retry them
            Set<LocalInterestState> interests = localInterests.getExpiring(RETRY_THRESHOLD);
            for (LocalInterestState s : interests) {
                sendInterest(s.getOid(), s.getIid(), s.getLevel());
            }

            // Loop through expiring provides to retry them
            Set<LocalProvideState> provides = localProvides.getExpiring(RETRY_THRESHOLD);
            for (LocalProvideState p : provides) {
                // An expiring local provide is renewed only while someone is interested; without
                // interest it is left to lapse until recvInterest sends it again.
                if (operationStorage.isInterest(p.getBinding())) {
                    sendProvide(p.getObjectID(), p.getInterfaceDefinition().getIID());
                }
            }

            // Remote interests whose expiration has passed are reported to the interest listener.
            for (InterestState s : operationStorage.getExpiredInterests()) {
                interestHandler.interestRemoved(s.getOid(), s.getIid(), s.getLevel());
            }

            for (ProvideState provideState : operationStorage.getExpiredProvides()) {
                provideHandler.provideRemoved(provideState.getOid(), provideState.getIid());

                // After an expired provide, another primary provider for the same binding means
                // local subscribes and registers are resent to it; with none left they are set
                // INACTIVE with TerminatedException.
                ProvideState primaryProvide = operationStorage.getPrimaryProvide(provideState.getBinding());
                if (primaryProvide != null) {
                    for (LocalSubscribeState s : localSubscribes.getAll(provideState.getBinding())) {
                        retrySubscribe(s);
                    }

                    for (LocalRegisterState r : localRegisters.getAll(provideState.getBinding())) {
                        retryRegister(r);
                    }
                } else {
                    //Alert the subscribes and registers that we lost the server
                    for (LocalSubscribeState s : localSubscribes.getAll(provideState.getBinding())) {
                        subscribeHandler.stateChanged(s.getOid(), s.getIid(), s.getProperty(), SubscriptionState.INACTIVE, new TerminatedException());
                    }

                    for (LocalRegisterState r : localRegisters.getAll(provideState.getBinding())) {
                        registerHandler.stateChanged(r.getOid(), r.getIid(), r.getEvent(), RegistrationState.INACTIVE, new TerminatedException());
                    }
                }
            }

            Set<LocalSubscribeState> subscribes = localSubscribes.getExpiring(RETRY_THRESHOLD);
            for (LocalSubscribeState s : subscribes) {
                // Expiring subscriptions are renewed only where a primary provider exists;
                // otherwise they stay as they are until one appears.
                ProvideState provideState = operationStorage.getPrimaryProvide(Binding.create(s.getIid(), s.getOid()));
                if (provideState != null) { //There must be a provider to send it.
                    sendSubscribe(s.getOid(), s.getIid(), s.getProperty(), s.getMinimumDelta());
                }
            }

            Set<LocalRegisterState> registers = localRegisters.getExpiring(RETRY_THRESHOLD);
            for (LocalRegisterState s : registers) {
                ProvideState provideState = operationStorage.getPrimaryProvide(Binding.create(s.getIid(), s.getOid()));
                if (provideState != null) { //There must be a provider to send it.
                    sendRegister(s.getOid(), s.getIid(), s.getEvent());
                }
            }
        }
    }

    /**
     * Expires the given operation and reinitiates it.
     * @param opid the id to expire
     */
    void sourceLost(OperationID opid) {
        // Looks the operation ID up in the interest, provide, subscribe and register stores in
        // that order, and only if none holds it treats it as a remote provide or other remote
        // operation.
        LocalInterestState interest = localInterests.get(opid);
        if (interest != null) {
            localInterests.put(interest.withExpiration(System.currentTimeMillis())); //Immediately "expires" the interest so that it is resent
            // Because the expiration is now earlier than now plus RETRY_THRESHOLD, sendInterest
            // takes its nearly-expired branch, so the resend carries a higher retry count and a
            // fresh expiration.
            sendInterest(interest.getOid(), interest.getIid(), interest.getLevel());
        } else {
            LocalProvideState provide = localProvides.get(opid);
            if (provide != null) {
                // Same forced renewal for a local provide; note sendProvide sends here whether or
                // not remote interest exists.
                localProvides.put(provide.withExpiration(System.currentTimeMillis()));
                sendProvide(provide.getObjectID(), provide.getInterfaceDefinition().getIID());
            } else {
                LocalSubscribeState subscribe = localSubscribes.get(opid);
                if (subscribe != null) {
                    localSubscribes.put(subscribe.withExpiration(System.currentTimeMillis()));
                    sendSubscribe(subscribe.getOid(), subscribe.getIid(), subscribe.getProperty(), subscribe.getMinimumDelta());
                } else {
                    LocalRegisterState register = localRegisters.get(opid);
                    if (register != null) {
                        localRegisters.put(register.withExpiration(System.currentTimeMillis()));
                        sendRegister(register.getOid(), register.getIid(), register.getEvent());
                    } else {
                        // A lost remote provide is marked in storage, then its binding's local
                        // subscribes and registers are moved to another primary provider or
                        // terminated, as in checkExpiring.
                        ProvideState remoteProvide = operationStorage.getProvide(opid);
                        if (remoteProvide != null) {
                            operationStorage.sourceLost(opid);

                            ProvideState primaryProvide = operationStorage.getPrimaryProvide(remoteProvide.getBinding());
                            if (primaryProvide != null) {
                                for (LocalSubscribeState s : localSubscribes.getAll(remoteProvide.getBinding())) {
                                    retrySubscribe(s);
                                }

                                for (LocalRegisterState r : localRegisters.getAll(remoteProvide.getBinding())) {
                                    retryRegister(r);
                                }
                            } else {
                                //Alert the subscribes and registers that we lost the server
                                for (LocalSubscribeState s : localSubscribes.getAll(remoteProvide.getBinding())) {
                                    subscribeHandler.stateChanged(s.getOid(), s.getIid(), s.getProperty(), SubscriptionState.INACTIVE, new TerminatedException());
                                }

                                for (LocalRegisterState r : localRegisters.getAll(remoteProvide.getBinding())) {
                                    registerHandler.stateChanged(r.getOid(), r.getIid(), r.getEvent(), RegistrationState.INACTIVE, new TerminatedException());
                                }
                            }
                        } else {
                            // Other remote operations are only marked as source-lost in storage;
                            // no listener is told.
                            operationStorage.sourceLost(opid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels all remote operations in the operation storage originating from
     * the given source.
     * @param sid the source id to cancel
     */
    void cancelAll(SourceID sid) {
        // Cancels every remote operation from the source, then handles each provide from that
        // source the same way as a lost provide: retry local subscribes and registers on a
        // remaining primary provider or mark them terminated.
        operationStorage.cancelAll(sid);
        Set<ProvideState> providesBySid = operationStorage.getProvidesBySid(sid);
        for (ProvideState p : providesBySid) {
            ProvideState primaryProvide = operationStorage.getPrimaryProvide(p.getBinding());
            if (primaryProvide != null) {
                for (LocalSubscribeState s : localSubscribes.getAll(p.getBinding())) {
                    retrySubscribe(s);
                }

                for (LocalRegisterState r : localRegisters.getAll(p.getBinding())) {
                    retryRegister(r);
                }
            } else {
                //Alert the subscribes and registers that we lost the server
                for (LocalSubscribeState s : localSubscribes.getAll(p.getBinding())) {
                    subscribeHandler.stateChanged(s.getOid(), s.getIid(), s.getProperty(), SubscriptionState.INACTIVE, new TerminatedException());
                }

                for (LocalRegisterState r : localRegisters.getAll(p.getBinding())) {
                    registerHandler.stateChanged(r.getOid(), r.getIid(), r.getEvent(), RegistrationState.INACTIVE, new TerminatedException());
                }
            }
        }

    }

    /**
     * Builds and sends one interest command from the stored entry; callers pass only the key, so
     * the entry's current operation ID, retry and expiration are what go out.
     */
    private void sendInterest(ObjectID objectID, InterfaceID interfaceID, InterestLevel level) {
        // Sending needs both an OPEN connection and credentials, because the operation ID check
        // below reads the credentials' source ID.
        if (state.getConnectionState() != ConnectionState.OPEN || state.getCredentials() == null) {
            logger.warn("Attempting to send interest when connection is down: {}:{}:{}", objectID, interfaceID, level);
            return;
        }

        LocalInterestState interest = localInterests.get(objectID, interfaceID, level);
        if (interest == null) {
            logger.warn("Attempting to send interest that doesn't exist: {}:{}:{}", objectID, interfaceID, level);
            return;
        }

        //Renew the operation ID if it belongs to a different source
        if (!interest.getOpid().getSourceID().equals(state.getCredentials().getSid())) {
            // A new operation ID restarts the retry count at 0 and gives a fresh expiration, so
            // the remote side sees a brand new operation rather than a retry.
            long expiration = System.currentTimeMillis() + 4192000L;
            interest = interest.withOpid(client.createSecureOPID()).withRetry(0).withExpiration(expiration);
            localInterests.put(interest);
        }
        // E.g. expiration 30000 ms away is below the 60000 ms margin, so the retry count goes up
        // by one and expiration moves 4192000 ms ahead; an entry with 4000000 ms left is sent
        // unchanged.
        if (interest.getExpiration() < System.currentTimeMillis() + RETRY_THRESHOLD) {
            if (logger.isInfoEnabled()) {
                logger.info("Interest nearly expired, retrying. Interest={}", interest);
            }

            long expiration = System.currentTimeMillis() + 4192000L;
            interest = interest.incrementRetry().withExpiration(expiration);
            localInterests.put(interest);
        }

        long remaining = interest.getExpiration() - System.currentTimeMillis();
        // Time left becomes whole seconds rounded up: 4191999 ms gives a duration of 4192.
        int duration = computeDuration(remaining);

        OAPInterestCommand interestCommand = new OAPInterestCommand(null, level, Binding.create(interfaceID, objectID));

        // The second argument 1 is the value sendRequest uses for non-directed commands; interests
        // are sent without a response future.
        Command command = new Command(interest.getOpid(), 1, interest.getRetry(), duration, state.getScope(), false, interestCommand);
        send(command);
    }

    /**
     * Sends a subscribe through sendRequest so the response drives the listener; the stored
     * entry's operation ID and retry are renewed first by the same rules as sendInterest.
     */
    private void sendSubscribe(final ObjectID oid, final InterfaceID iid, final Property property, int minimumDelta) {
        if (state.getConnectionState() != ConnectionState.OPEN || state.getCredentials() == null) {
            logger.warn("Attempting to send subscribe while connection is down: {}:{}:{}", oid, iid, property);
            return;
        }

        LocalSubscribeState subscribe = localSubscribes.get(oid, iid, property.getItemID());
        if (subscribe == null) {
            logger.warn("Attempting to send subscribe that doesn't exist: {}:{}:{}", oid, iid, property);
            return;
        }

        //Renew the operation ID if it belongs to a different source
        if (!subscribe.getOpid().getSourceID().equals(state.getCredentials().getSid())) {
            long expiration = System.currentTimeMillis() + 4192000L;
            subscribe = subscribe.withOpid(client.createSecureOPID()).withRetry(0).withExpiration(expiration);
            localSubscribes.put(subscribe);
        }
        // Same renewal rule as sendInterest: less than 60000 ms left raises the retry count and
        // moves expiration 4192000 ms ahead.
        if (subscribe.getExpiration() < System.currentTimeMillis() + RETRY_THRESHOLD) {
            if (logger.isInfoEnabled()) {
                logger.info("Subscribe nearly expired, retrying. Subscribe={}", subscribe);
            }

            long expiration = System.currentTimeMillis() + 4192000L;
            subscribe = subscribe.incrementRetry().withExpiration(expiration);
            localSubscribes.put(subscribe);
        }

        OAPSubscribeCommand subscribeCommand = new OAPSubscribeCommand(null, property.getItemID(), Binding.create(iid, oid), minimumDelta);

        long remaining = subscribe.getExpiration() - System.currentTimeMillis();

        // The time left is both the request timeout and, via computeDuration, the command
        // duration; completeOnFinal is forced to false instead of the unicast default.
        sendRequest(subscribeCommand, subscribe.getOpid(), subscribe.getRetry(), remaining, false).handle(new IoTCallback<ResponseApplication>() {
            @Override
            public void complete(ResponseApplication result, IoTException e) {
                if (e != null) {
                    subscribeHandler.stateChanged(oid, iid, property, SubscriptionState.INACTIVE, e);
                } else {
                    // On success the listener first sees ACTIVE and then the initial value carried
                    // in the subscribe response, decoded with the property's type.
                    subscribeHandler.stateChanged(oid, iid, property, SubscriptionState.ACTIVE, null);
                    OAPSubscribeResponse response = (OAPSubscribeResponse) result;
                    subscribeHandler.propertyChanged(oid, iid, property.getItemID(), property.getValue(response.getData()));
                }
            }
        });
    }

    /**
     * Sends a register through sendRequest with the stored operation ID and retry, after the same
     * source-ID and expiry renewal as sendSubscribe; the listener sees ACTIVE or INACTIVE with the
     * cause.
     */
    private void sendRegister(ObjectID oid, InterfaceID iid, Event event) {
        if (state.getConnectionState() != ConnectionState.OPEN || state.getCredentials() == null) {
            logger.warn("Attempting to send subscribe while connection is down: {}:{}:{}", oid, iid, event);
            return;
        }

        LocalRegisterState register = localRegisters.get(oid, iid, event.getItemID());
        if (register == null) {
            logger.warn("Attempting to send register that doesn't exist: {}:{}:{}", oid, iid, event);
            return;
        }

        //Renew the operation ID if it belongs to a different source
        if (!register.getOpid().getSourceID().equals(state.getCredentials().getSid())) {
            long expiration = System.currentTimeMillis() + 4192000L;
            register = register.withOpid(client.createSecureOPID()).withRetry(0).withExpiration(expiration);
            localRegisters.put(register);
        }
        // Less than 60000 ms left raises the retry count and moves expiration 4192000 ms ahead.
        if (register.getExpiration() < System.currentTimeMillis() + RETRY_THRESHOLD) {
            if (logger.isInfoEnabled()) {
                logger.info("Register nearly expired, retrying. Register={}", register);
            }

            long expiration = System.currentTimeMillis() + 4192000L;
            register = register.incrementRetry().withExpiration(expiration);
            localRegisters.put(register);
        }

        long remaining = register.getExpiration() - System.currentTimeMillis();

        OAPRegisterCommand registerCommand = new OAPRegisterCommand(null, event.getItemID(), Binding.create(iid, oid));

        // completeOnFinal false and the remaining lifetime as timeout, matching sendSubscribe.
        sendRequest(registerCommand, register.getOpid(), register.getRetry(), remaining, false).handle(new IoTCallback<ResponseApplication>() {
            @Override
            public void complete(ResponseApplication result, IoTException e) {
                if (e != null) {
                    registerHandler.stateChanged(oid, iid, event, RegistrationState.INACTIVE, e);
                } else {
                    registerHandler.stateChanged(oid, iid, event, RegistrationState.ACTIVE, null);
                }
            }
        });
    }

    /**
     * Resends a subscription with the same operation ID but always with a higher retry count and
     * fresh expiration, unlike sendSubscribe, which raises the retry only near expiry; used when a
     * provider appears or changes.
     */
    private void retrySubscribe(LocalSubscribeState subscribe) {
        if (state.getConnectionState() != ConnectionState.OPEN || state.getCredentials() == null) {
            logger.warn("Attempting to retry subscribe while connection is down: {}:{}:{}", subscribe.getOid(), subscribe.getIid(), subscribe.getProperty());
            return;
        }

        long expiration = System.currentTimeMillis() + 4192000L;
        // From here on state is this local subscription, shadowing the processor's State field;
        // the connection check above used the field.
        LocalSubscribeState state = subscribe.incrementRetry().withExpiration(expiration);
        localSubscribes.put(state);

        OAPSubscribeCommand subscribeCommand = new OAPSubscribeCommand(null, state.getProperty().getItemID(), Binding.create(state.getIid(), state.getOid()), state.getMinimumDelta());

        long remaining = state.getExpiration() - System.currentTimeMillis();

        // The renewed entry is captured for the callback so the listener is told about the same
        // object, interface and property that were sent.
        final LocalSubscribeState finalSubscribe = state;
        sendRequest(subscribeCommand, state.getOpid(), state.getRetry(), remaining, false).handle(new IoTCallback<ResponseApplication>() {
            @Override
            public void complete(ResponseApplication result, IoTException e) {
                if (e != null) {
                    subscribeHandler.stateChanged(finalSubscribe.getOid(),
                            finalSubscribe.getIid(), finalSubscribe.getProperty(), SubscriptionState.INACTIVE, e);
                } else {
                    subscribeHandler.stateChanged(finalSubscribe.getOid(),
                            finalSubscribe.getIid(), finalSubscribe.getProperty(), SubscriptionState.ACTIVE, null);
                    OAPSubscribeResponse response = (OAPSubscribeResponse) result;
                    subscribeHandler.propertyChanged(finalSubscribe.getOid(),
                            finalSubscribe.getIid(), finalSubscribe.getProperty().getItemID(),
                            finalSubscribe.getProperty().getValue(response.getData()));
                }
            }
        });
    }

    /**
     * Register counterpart of retrySubscribe: always raises the retry count, renews expiration and
     * resends with the same operation ID.
     */
    private void retryRegister(LocalRegisterState register) {
        if (state.getConnectionState() != ConnectionState.OPEN || state.getCredentials() == null) {
            logger.warn("Attempting to retry register while connection is down: {}:{}:{}", register.getOid(), register.getIid(), register.getEvent());
            return;
        }

        long expiration = System.currentTimeMillis() + 4192000L;
        // As in retrySubscribe, state now names the local registration, not the processor's State
        // field.
        LocalRegisterState state = register.incrementRetry().withExpiration(expiration);
        localRegisters.put(state);

        OAPRegisterCommand registerCommand = new OAPRegisterCommand(null, state.getEvent().getItemID(), Binding.create(state.getIid(), state.getOid()));

        long remaining = state.getExpiration() - System.currentTimeMillis();

        final LocalRegisterState finalRegister = state;
        sendRequest(registerCommand, state.getOpid(), state.getRetry(), remaining, false).handle(new IoTCallback<ResponseApplication>() {
            @Override
            public void complete(ResponseApplication result, IoTException e) {
                if (e != null) {
                    registerHandler.stateChanged(finalRegister.getOid(),
                            finalRegister.getIid(), finalRegister.getEvent(), RegistrationState.INACTIVE, e);
                } else {
                    registerHandler.stateChanged(finalRegister.getOid(),
                            finalRegister.getIid(), finalRegister.getEvent(), RegistrationState.ACTIVE, null);
                }
            }
        });
    }


    /**
     * Sends a provide command from the stored entry; it does not check for remote interest, so
     * callers that need that condition check it first.
     */
    private void sendProvide(final ObjectID objectID, InterfaceID interfaceID) {
        if (state.getConnectionState() != ConnectionState.OPEN || state.getCredentials() == null) {
            logger.warn("Attempting to send provide when connection is down: {}:{}", objectID, interfaceID);
            return;
        }

        LocalProvideState provide = localProvides.get(objectID, interfaceID);
        if (provide == null) {
            logger.warn("Attempting to send provide that doesn't exist: {}:{}", objectID, interfaceID);
            return;
        }

        //Renew the operation ID if it belongs to a different source
        if (!provide.getOpid().getSourceID().equals(state.getCredentials().getSid())) {
            long expiration = System.currentTimeMillis() + 4192000L;

            provide = provide.withOpid(client.createSecureOPID()).withRetry(0).withExpiration(expiration);
            localProvides.put(provide);
        }
        // Same near-expiry renewal as the other send methods: less than 60000 ms left raises the
        // retry count and resets expiration.
        if (provide.getExpiration() < System.currentTimeMillis() + RETRY_THRESHOLD) {
            if (logger.isTraceEnabled()) {
                logger.trace("Provide nearly expired, retrying. Provide={}", provide);
            }

            long expiration = System.currentTimeMillis() + 4192000L;
            provide = provide.incrementRetry().withExpiration(expiration);
            localProvides.put(provide);
        }

        long remaining = provide.getExpiration() - System.currentTimeMillis();
        int duration = computeDuration(remaining);

        // The provide carries no alias here; send passes it through processSendAlias, which
        // registers an alias for the binding and attaches it.
        OAPProvideCommand provideCommand = new OAPProvideCommand(null, provide.getBinding(), 0, 0, 0);
        Command command = new Command(provide.getOpid(), 1, provide.getRetry(), duration, state.getScope(), false, provideCommand);
        send(command);
    }

    /**
     * Sends a request command and returns a future for its response application; the pending entry
     * in localRequests is what recvResponse later completes or the store times out.
     */
    private IoTFuture<ResponseApplication> sendRequest(OAPCommandApplication app, OperationID opid, int retry, long timeout,
                                                       Boolean completeOnFinal) {
        // Callers without a stored operation ID, such as get, set and invoke, get a fresh secure
        // one for each call.
        if (opid == null) {
            opid = client.createSecureOPID();
        }

        SecurityScope scope = state.getScope();
        boolean isDirected = false;
        // A request counts as directed only when the binding is unicast and a primary provider for
        // it is known; e.g. a unicast binding with no provider stored is sent non-directed.
        if (app.getBinding().isUnicast() && operationStorage.getPrimaryProvide(app.getBinding()) != null) {
            isDirected = true;
        }

        boolean isCompleteOnFinal;
        if (completeOnFinal != null) {
            isCompleteOnFinal = completeOnFinal;
        } else {
            // Without an explicit choice, unicast requests complete on the final response and all
            // others do not.
            isCompleteOnFinal = app.getBinding().isUnicast() ? true : false;
        }

        // Directed requests carry 0 and others 1 in the second argument; the timeout in ms becomes
        // the duration in whole seconds, e.g. 2500 ms gives 3.
        Command command = new Command(opid, isDirected ? 0 : 1, retry, computeDuration(timeout), scope, isCompleteOnFinal, app);
        final int opcode = app.getOpcode();

        final IoTFuture<ResponseApplication> f = new IoTFuture<>();

        // The pending entry is registered before the command is sent so that a response arriving
        // immediately is already known to recvResponse.
        localRequests.add(opid, timeout).handle(new IoTCallback<Response>() {
            @Override
            public void complete(Response result, IoTException e) {
                if (e != null) {
                    f.completeExceptionally(e);
                } else {
                    // An OAP exception response becomes an InternalException from its error code,
                    // a ProviderException with item and value, or a generic IoTException for any
                    // other payload.
                    if (result.getOpcode() == Opcodes.OAPv1_EXCEPTION) {
                        if (result.getApplication() instanceof OAPInternalExceptionResponse) {
                            OAPInternalExceptionResponse exceptionResponse = (OAPInternalExceptionResponse) result.getApplication();
                            if (logger.isTraceEnabled()) {
                                logger.trace("Get failed with internal exception response: " + exceptionResponse);
                            }
                            f.completeExceptionally(InternalException.fromErrorCode(exceptionResponse.getErrorCode()));
                        } else if (result.getApplication() instanceof OAPProviderExceptionResponse) {
                            OAPProviderExceptionResponse exceptionResponse = (OAPProviderExceptionResponse) result.getApplication();
                            if (logger.isTraceEnabled()) {
                                logger.trace("Get failed with provider exception response: " + exceptionResponse);
                            }
                            f.completeExceptionally(new ProviderException(exceptionResponse.getItemIdentifier(), exceptionResponse.getValue()));
                        } else {
                            if (logger.isErrorEnabled()) {
                                logger.error("Invalid response");
                            }
                            f.completeExceptionally(new IoTException("Invalid response"));
                        }
                    } else if (result.getOpcode() == opcode) {
                        f.complete(result.getApplication());
                    } else {
                        f.completeExceptionally(new IoTException("Invalid response opcode: " + result.getOpcode()));
                    }
                }

            }
        });

        send(command);
        return f;

    }

    /**
     * Entry point for incoming OAP packets: resolves missing source IDs, handles cancellations,
     * drops NoOps, applies aliases, then hands commands to recvCommand and responses to
     * recvResponse.
     */
    @Override
    public void recv(Packet packet) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("recv(packet={})", packet);
        }

        //If the OPID has no source ID, query for it
        if (packet.getOpid() != null && packet.getOpid().getSourceID() == null) {
            // Packets whose operation ID lacks a source ID are handed to the SID query processor;
            // a query goes out only when addPacket returns true, and the packet is not processed
            // further here.
            if (client.getSidQueryProcessor().addPacket(packet)) {
                client.sendSIDQuery();
            }
        } else {
            if (packet.isCommand()) {
                Command command = (Command) packet;

                // A command with an operation ID and duration 0 cancels that operation; nothing
                // after this block runs for it.
                if (command.getOpid() != null && command.getDuration() == 0) {
                    ProvideState provide = operationStorage.getProvide(command.getOpid());
                    if (provide != null) {
                        // For a cancelled remote provide, the binding's local subscribes and
                        // registers are retried on another primary provider if one is left,
                        // otherwise marked INACTIVE with TerminatedException.
                        cancel(command.getOpid());
                        if (operationStorage.getPrimaryProvide(provide.getBinding()) != null) {
                            for (LocalSubscribeState s : localSubscribes.getAll(provide.getBinding())) {
                                retrySubscribe(s);
                            }

                            for (LocalRegisterState r : localRegisters.getAll(provide.getBinding())) {
                                retryRegister(r);
                            }
                        } else {
                            //Alert the subscribes and registers that we lost the server
                            for (LocalSubscribeState s : localSubscribes.getAll(provide.getBinding())) {
                                subscribeHandler.stateChanged(s.getOid(), s.getIid(), s.getProperty(), SubscriptionState.INACTIVE, new TerminatedException());
                            }

                            for (LocalRegisterState r : localRegisters.getAll(provide.getBinding())) {
                                registerHandler.stateChanged(r.getOid(), r.getIid(), r.getEvent(), RegistrationState.INACTIVE, new TerminatedException());
                            }
                        }
                        return;
                    } else {
                        // Any other cancelled operation is simply removed from remote storage.
                        cancel(command.getOpid());
                        return;
                    }
                }
            }

            // Not processing NoOp commands
            if (packet.getApplication() instanceof OAPNoOp) {
                return;
            }

            // Only commands with a non-zero opcode go through alias processing; responses pass
            // unchanged.
            if (packet.isCommand() && packet.getOpcode() != 0) {
                packet = processReceiveAlias(packet);
            }

            if (packet == null) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Dropping packet unknown alias: {}", packet);
                }
            } else {
                if (packet.getOpcode() == Opcodes.OAPv1_PROVIDE) {
                    DPPv2CommandHeaderPDU header = (DPPv2CommandHeaderPDU)packet.getDPPHeaderPDU();
                    // A provide with DPP sequence 0 is rewritten to sequence 1 before recvProvide
                    // stores it, so stored sequences and the comparisons in processExisting see 1.
                    if (header.getSequence() == 0) {
                        packet = ((Command)packet).withSequence(1);
                    }
                }
                if (packet.isCommand()) {
                    Command command = (Command) packet;
                    recvCommand(command);
                } else {
                    Response response = (Response) packet;
                    recvResponse(response);
                }
            }
        }
    }

    /**
     * Every outgoing packet passes here: non-zero-opcode commands get alias handling, and a packet
     * without an operation ID gets a fresh secure one before client.send.
     */
    private void send(Packet packet) {
        if (packet.isCommand() && packet.getOpcode() != 0) {
            packet = processSendAlias(packet);
        }

        // Commands built with a null operation ID, such as the source-lost notices from
        // processExisting, receive their ID at this point.
        client.send(packet.getOpid() == null ? packet.withOPID(client.createSecureOPID()) : packet);
    }

    /**
     * Dispatches an incoming command by opcode to its handler; any opcode not listed is logged as
     * an error and dropped.
     */
    private void recvCommand(final Command command) {
        if (logger.isTraceEnabled()) {
            logger.trace("recvCommand({})", command);
        }

        if (command.getOpcode() == Opcodes.OAPv1_PROVIDE) {
            OAPProvideCommand provide = (OAPProvideCommand) command.getApplication();
            recvProvide(command, provide);
        } else if (command.getOpcode() == Opcodes.OAPv1_WATCH ||
                    command.getOpcode() == Opcodes.OAPv1_ACTIVATE ||
                    command.getOpcode() == Opcodes.OAPv1_CONNECT ||
                    command.getOpcode() == Opcodes.OAPv1_FULLCONNECT) {
            OAPInterestCommand interest = (OAPInterestCommand) command.getApplication();
            recvInterest(command, interest);
        } else if (command.getOpcode() == Opcodes.OAPv1_GET) {
            OAPGetCommand get = (OAPGetCommand) command.getApplication();
            recvGetCommand(command, get);
        } else if (command.getOpcode() == Opcodes.OAPv1_SET) {
            OAPSetCommand set = (OAPSetCommand) command.getApplication();
            recvSetCommand(command, set);
        } else if (command.getOpcode() == Opcodes.OAPv1_INVOKE) {
            OAPInvokeCommand invoke = (OAPInvokeCommand) command.getApplication();
            recvInvokeCommand(command, invoke);
        } else if (command.getOpcode() == Opcodes.OAPv1_SUBSCRIBE) {
            OAPSubscribeCommand subscribe = (OAPSubscribeCommand) command.getApplication();
            recvSubscribeCommand(command, subscribe);
        } else if (command.getOpcode() == Opcodes.OAPv1_REGISTER) {
            OAPRegisterCommand register = (OAPRegisterCommand) command.getApplication();
            recvRegisterCommand(command, register);
        } else if (command.getOpcode() == Opcodes.OAPv1_CHANGE) {
            OAPChangeCommand change = (OAPChangeCommand) command.getApplication();
            recvChangeCommand(command, change);
        } else if (command.getOpcode() == Opcodes.OAPv1_SIGNAL) {
            OAPSignalCommand signal = (OAPSignalCommand) command.getApplication();
            recvSignalCommand(command, signal);
        } else {
            if (logger.isErrorEnabled()) {
                logger.error("Command not implemented: {}", command.getOpcode());
            }
        }
    }

    /**
     * Stores or updates a remote provide, wakes waitProvide listeners and resends local subscribes
     * and registers for the binding so they reach this provider.
     */
    private void recvProvide(Command command, OAPProvideCommand provide) {
        if (logger.isTraceEnabled()) {
            logger.trace("recvProvide(command={}, provide={})", command, provide);
        }

        // The provide listener is told before the duplicate check, so it hears about the provide
        // even when processExisting keeps the stored one.
        provideHandler.provideAdded(provide.getBinding().getOid(), provide.getBinding().getIid());

        long now = System.currentTimeMillis();
        // Expiration is now plus duration and grace, both in seconds: duration 60 and grace 5 give
        // now + 65000 ms.
        ProvideState p = new ProvideState(command.getOpid(), command.getRetry(), command.getSequence(), provide.getBinding().getOid(),
                provide.getBinding().getIid(), command.getDuration() * 1000 + now + command.calculateGrace() * 1000,
                provide.getLosslessHopCount(), provide.getLossyHopCount(), false, false);

        ProvideState existing = operationStorage.getProvide(command.getOpid());
        if (existing != null) {
            // A repeated operation ID replaces the stored provide only when processExisting says
            // so; otherwise storage, waiters and local subscriptions are left alone.
            if (processExisting(existing, command)) {
                operationStorage.removeProvide(existing);
                operationStorage.putProvide(p);
                provideUpdateHandler.update();

                for (LocalSubscribeState s : localSubscribes.getAll(provide.getBinding())) {
                    retrySubscribe(s);
                }

                for (LocalRegisterState r : localRegisters.getAll(provide.getBinding())) {
                    retryRegister(r);
                }
            }
        } else {
            operationStorage.putProvide(p);
            provideUpdateHandler.update();

            for (LocalSubscribeState s : localSubscribes.getAll(provide.getBinding())) {
                retrySubscribe(s);
            }

            for (LocalRegisterState r : localRegisters.getAll(provide.getBinding())) {
                retryRegister(r);
            }
        }
    }

    /**
     * Decides whether an incoming command should replace a stored operation with the same ID; some
     * cases instead send a source-lost notice for that ID and keep the stored entry.
     */
    private boolean processExisting(OperationState existing, Command command) {
        boolean replace = false;
        // For a stored operation already marked source-lost, a higher retry count replaces it; an
        // equal or lower one only repeats the source-lost notice.
        if (existing.isSourceLost() && command.getRetry() > existing.getRetry()) {
            replace = true;
        } else if (existing.isSourceLost() && command.getRetry() <= existing.getRetry()) {
            DPPSourceLostCommand sourceLost = new DPPSourceLostCommand(command.getOpid());
            Command sourceLostCommand = new Command(null, 255, -1, 30000, command.getScope(), false, sourceLost);
            send(sourceLostCommand);
        } else if (existing.getSequence() < command.getSequence()) {
            DPPSourceLostCommand sourceLost = new DPPSourceLostCommand(command.getOpid());
            Command sourceLostCommand = new Command(null, 255, -1, 30000, command.getScope(), false, sourceLost);
            send(sourceLostCommand);
        } else if (existing.getSequence() > command.getSequence()) {
            replace = true;
        } else if (((existing.getRetry() - command.getRetry()) & 0xFF) > 128) {
            replace = true;
        }
        return replace;
    }

    /**
     * Stores a remote interest, tells the interest listener and sends every local provide matching
     * the binding, which is how provides registered while nobody was interested finally go out.
     */
    private void recvInterest(Command command, OAPInterestCommand interest) {
        if (logger.isTraceEnabled()) {
            logger.trace("recvInterest(command={}, interest={})", command, interest);
        }

        InterestState existing = operationStorage.getInterest(command.getOpid());
        // Expiration is now plus duration and grace in seconds, as for remote provides.
        InterestState s = new InterestState(command.getOpid(), command.getRetry(), command.getSequence(), interest.getBinding().getOid(),
                interest.getBinding().getIid(), interest.getLevel(), System.currentTimeMillis() + command.getDuration() * 1000 + command.calculateGrace() * 1000,
                false, false);
        if (existing != null) {
            // A duplicate that processExisting rejects ends here, so neither the listener nor the
            // local provides are triggered again.
            if (!processExisting(existing, command)) {
                return;
            } else {
                operationStorage.removeInterest(existing);
                operationStorage.putInterest(s);
            }
        } else {
            operationStorage.putInterest(s);
        }

        interestHandler.interestAdded(interest.getBinding().getOid(), interest.getBinding().getIid(), interest.getLevel());

        // getMatching is used rather than an exact lookup, so an interest binding may match
        // several local provides, and each one is sent.
        Set<LocalProvideState> matching = localProvides.getMatching(interest.getBinding());
        for (LocalProvideState provide : matching) {
            sendProvide(provide.getObjectID(), provide.getInterfaceDefinition().getIID());
        }
    }

    /**
     * Answers a remote get from every matching local provider; each one runs its callback on the
     * callback executor and sends its own response under the command's operation ID.
     */
    private void recvGetCommand(final Command command, final OAPGetCommand get) {
        Set<LocalProvideState> matchingProvides = localProvides.getMatching(get.getBinding());

        for (final LocalProvideState provide : matchingProvides) {
            final ProviderCallback callback = provide.getProviderCallback();

            client.getCallbackExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    IoTFuture<Value> future = callback.get(get.getBinding().getOid(), get.getBinding().getIid(), get.getItemID());
                    if (future == null) {
                        // A provider callback returning no future is answered with an
                        // UnsupportedException error response.
                        ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new UnsupportedException());
                        Response response = new Response(command.getOpid(), false, command.getScope(), r);
                        send(response);
                    } else {
                        future.handle(new IoTCallback<Value>() {
                            @Override
                            public void complete(Value result, IoTException e) {
                                if (e != null) {
                                    ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), e);
                                    Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                    send(response);
                                } else {
                                    OAPGetResponse r = new OAPGetResponse(provide.getObjectID(), result.getPDU().toBytes());
                                    Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                    send(response);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Answers a remote set from every matching local provider, decoding the value with that
     * provider's property definition before calling its callback.
     */
    private void recvSetCommand(final Command command, final OAPSetCommand set) {
        Set<LocalProvideState> matchingProvides = localProvides.getMatching(set.getBinding());

        for (final LocalProvideState provide : matchingProvides) {
            final ProviderCallback callback = provide.getProviderCallback();
            final Property property = provide.getInterfaceDefinition().getProperty(set.getItemID());
            // An item ID the provider's interface does not define is answered at once with
            // UnsupportedException, and the loop moves to the next provider.
            if (property == null) {
                ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new UnsupportedException());
                Response response = new Response(command.getOpid(), false, command.getScope(), r);
                send(response);
                continue;
            }
            // Decoding happens on the receiving thread; only the callback and response run on the
            // callback executor.
            final Value value = property.getValue(set.getData());
            client.getCallbackExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    IoTFuture<Void> future = callback.set(set.getBinding().getOid(), set.getBinding().getIid(), set.getItemID(), value);
                    if (future == null) {
                        ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new UnsupportedException());
                        Response response = new Response(command.getOpid(), false, command.getScope(), r);
                        send(response);
                    } else {
                        future.handle(new IoTCallback<Void>() {
                            @Override
                            public void complete(Void result, IoTException throwable) {
                                if (throwable != null) {
                                    ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), throwable);
                                    Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                    send(response);
                                } else {
                                    OAPSetResponse r = new OAPSetResponse(provide.getObjectID());
                                    Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                    send(response);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Answers a remote invoke from every matching local provider, decoding inputs with the
     * method's definition and returning its outputs packed with Value.toBytes.
     */
    private void recvInvokeCommand(final Command command, final OAPInvokeCommand invoke) {
        Set<LocalProvideState> matchingProvides = localProvides.getMatching(invoke.getBinding());

        for (final LocalProvideState provide : matchingProvides) {
            final ProviderCallback callback = provide.getProviderCallback();
            final Method method = provide.getInterfaceDefinition().getMethod(invoke.getItemID());
            // An item ID that is not a method of the provider's interface gets an
            // UnsupportedException response without calling the callback.
            if (method == null) {
                ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new UnsupportedException());
                Response response = new Response(command.getOpid(), false, command.getScope(), r);
                send(response);
                continue;
            }
            final List<Value> inputValues = method.getInputValues(invoke.getData());
            client.getCallbackExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    IoTFuture<List<Value>> future = callback.invoke(invoke.getBinding().getOid(), invoke.getBinding().getIid(), invoke.getItemID(), inputValues);
                    if (future == null) {
                        ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new UnsupportedException());
                        Response response = new Response(command.getOpid(), false, command.getScope(), r);
                        send(response);
                    } else {
                        future.handle(new IoTCallback<List<Value>>() {
                            @Override
                            public void complete(List<Value> result, IoTException throwable) {
                                if (throwable != null) {
                                    ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), throwable);
                                    Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                    send(response);
                                } else {
                                    OAPInvokeResponse r = new OAPInvokeResponse(provide.getObjectID(), Value.toBytes(result));
                                    Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                    send(response);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Handles a remote subscribe: asks the provider whether to allow it, answers with the current
     * value, and records the subscriber so changed can later push updates.
     */
    private void recvSubscribeCommand(final Command command, final OAPSubscribeCommand subscribe) {
        // Uses an exact object and interface lookup, unlike get, set and invoke, so only a
        // provider for that exact binding can accept the subscription.
        final LocalProvideState provide = localProvides.get(subscribe.getBinding().getOid(), subscribe.getBinding().getIid());
        if (provide == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("Dropping subscribe for object not provided locally: {}", subscribe);
            }
            return;
        }
        final ProviderCallback callback = provide.getProviderCallback();
        client.getCallbackExecutor().submit(new Runnable() {
            @Override
            public void run() {
                IoTFuture<Boolean> future = callback.allowSubscribe(subscribe.getBinding().getOid(), subscribe.getBinding().getIid(),
                        subscribe.getItemID(), subscribe.getMinimumDelta());
                if (future == null) {
                    ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new UnsupportedException());
                    Response response = new Response(command.getOpid(), false, command.getScope(), r);
                    send(response);
                } else {
                    future.handle(new IoTCallback<Boolean>() {
                        @Override
                        public void complete(Boolean result, IoTException e) {
                            if (e != null) {
                                ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), e);
                                Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                send(response);
                            } else if (result == null || !result) {
                                ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new SubscribeRejectedException());
                                Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                send(response);
                            } else {
                                // The current value is fetched only after the subscription is
                                // allowed; it goes into the subscribe response that sendSubscribe
                                // on the other side reports as the first value.
                                IoTFuture<Value> future = callback.get(subscribe.getBinding().getOid(), subscribe.getBinding().getIid(), subscribe.getItemID());
                                if (future == null) {
                                    ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new UnsupportedException());
                                    Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                    send(response);
                                } else {
                                    future.handle(new IoTCallback<Value>() {
                                        @Override
                                        public void complete(Value result, IoTException e) {
                                            if (e != null) {
                                                ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), e);
                                                Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                                send(response);
                                                return;
                                            }
                                            OAPSubscribeResponse r = new OAPSubscribeResponse(provide.getObjectID(), 0, result.getPDU().toBytes());
                                            Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                            send(response);

                                            long now = System.currentTimeMillis();
                                            // The subscriber is stored only after the response is
                                            // sent, with last-changed set to now so changed
                                            // honours the minimum delta from this point;
                                            // expiration here adds no grace, unlike remote
                                            // provides and interests.
                                            SubscribeState subscribeState = new SubscribeState(command.getOpid(), command.getRetry(), command.getSequence(),
                                                    subscribe.getBinding().getOid(), subscribe.getBinding().getIid(), subscribe.getItemID(),
                                                    subscribe.getMinimumDelta(), now, command.getDuration() * 1000 + now, false, false);
                                            operationStorage.putSubscribe(subscribeState);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles a remote register: asks the provider through allowRegister, responds, and records
     * the registration so signal can reach it.
     */
    private void recvRegisterCommand(final Command command, final OAPRegisterCommand register) {
        final LocalProvideState provide = localProvides.get(register.getBinding().getOid(), register.getBinding().getIid());
        if (provide == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("Dropping register for object not provided locally: {}", register);
            }
            return;
        }
        final ProviderCallback callback = provide.getProviderCallback();
        client.getCallbackExecutor().submit(new Runnable() {
            @Override
            public void run() {
                IoTFuture<Boolean> future = callback.allowRegister(register.getBinding().getOid(), register.getBinding().getIid(),
                        register.getItemID());
                if (future == null) {
                    ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new UnsupportedException());
                    Response response = new Response(command.getOpid(), false, command.getScope(), r);
                    send(response);
                } else {
                    future.handle(new IoTCallback<Boolean>() {
                        @Override
                        public void complete(Boolean result, IoTException e) {
                            if (e != null) {
                                ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), e);
                                Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                send(response);
                            } else if (result == null || !result) {
                                ResponseApplication r = OAPProcessor.toErrorResponse(provide.getObjectID(), new UnsupportedException());
                                Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                send(response);
                            } else {
                                OAPRegisterResponse r = new OAPRegisterResponse(provide.getObjectID(), 0);
                                Response response = new Response(command.getOpid(), false, command.getScope(), r);
                                send(response);

                                // Stored after the response with expiration now plus duration in
                                // seconds and no grace; signal reads these states for its sequence
                                // numbers.
                                RegisterState registerState = new RegisterState(command.getOpid(), command.getRetry(), command.getSequence(),
                                        register.getBinding().getOid(), register.getBinding().getIid(), register.getItemID(), System.currentTimeMillis() + command.getDuration() * 1000,
                                        false, false);
                                operationStorage.putRegister(registerState);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Delivers a pushed property value to the local subscription for that object, interface and
     * item, decoding it with the subscription's property; changes with no matching subscription
     * are ignored.
     */
    private void recvChangeCommand(final Command command, final OAPChangeCommand change) {
        LocalSubscribeState subscribe = localSubscribes.get(change.getBinding().getOid(), change.getBinding().getIid(),
                change.getItemID());
        if (subscribe != null) {
            subscribeHandler.propertyChanged(change.getBinding().getOid(), change.getBinding().getIid(), change.getItemID(),
                    subscribe.getProperty().getValue(new PacketReader(change.getData())));
        }
    }

    /**
     * Delivers a remote event to the local registration, decoding one value per declared
     * parameter, in order, from a single reader over the signal data.
     */
    private void recvSignalCommand(final Command command, final OAPSignalCommand signal) {
        LocalRegisterState register = localRegisters.get(signal.getBinding().getOid(), signal.getBinding().getIid(), signal.getItemID());
        if (register != null) {
            List<Value> values = new ArrayList<>();
            List<Type> types = register.getEvent().getParameters();
            PacketReader reader = new PacketReader(signal.getData());
            for (Type type : types) {
                Value value = type.getValue(reader);
                values.add(value);
            }
            registerHandler.signal(signal.getBinding().getOid(), signal.getBinding().getIid(), signal.getItemID(), values);
        }
    }

    /**
     * Receives a response from a local request.
     */
    private void recvResponse(Response response) {
        // Only operation IDs still pending in localRequests are completed; responses for unknown
        // or already finished requests are logged and dropped.
        if (localRequests.contains(response.getOpid())) {
            if (logger.isTraceEnabled()) {
                logger.trace("Received response for opid {}: {}", response.getOpid(), response);
            }
            localRequests.response(response);
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("Received response for unknown operation: {}", response);
            }
        }
    }

    /**
     * Maps an exception to an OAP error payload: ProviderException keeps its item ID and values,
     * InternalException keeps its error code, and any other exception becomes the generic
     * application error code.
     */
    private static ResponseApplication toErrorResponse(ObjectID oid, IoTException t) {
        ResponseApplication application;
        if (t instanceof ProviderException) {
            ProviderException e = (ProviderException) t;
            application = new OAPProviderExceptionResponse(oid, e.getItemID(), e.getValues());
        } else if (t instanceof InternalException) {
            InternalException e = (InternalException) t;
            application = new OAPInternalExceptionResponse(oid, e.getErrorCode());
        } else {
            application = new OAPInternalExceptionResponse(oid, InternalException.APPLICATION_ERROR_ERROR_CODE);
        }
        return application;
    }

    /**
     * For incoming provides carrying a positive alias, records the alias against the binding for
     * the command's duration in ms; other commands pass through unchanged.
     */
    private Packet processReceiveAlias(Packet packet) {
        Command command = (Command) packet;

        if (packet.getOpcode() == Opcodes.OAPv1_PROVIDE) {
            OAPProvideCommand provideCommand = (OAPProvideCommand) packet.getApplication();
            if (provideCommand.getAlias() != null && provideCommand.getAlias() > 0) {
                state.assignAlias(provideCommand.getAlias(), provideCommand.getBinding(),
                        command.getDuration() * 1000);
            }
        }

        return packet;
    }

    /**
     * For outgoing provides, registers an alias for the binding for duration times 1000 ms and
     * attaches it to a copy of the payload; other commands pass unchanged.
     */
    private Packet processSendAlias(Packet packet) {
        Command command = (Command) packet;

        if (packet.getOpcode() == Opcodes.OAPv1_PROVIDE) {
            OAPProvideCommand provideCommand = (OAPProvideCommand) packet.getApplication();
            Integer alias = state.registerAlias(provideCommand.getBinding(), command.getDuration() * 1000);
            packet = packet.withApplication(provideCommand.withAlias(alias));
        }

        return packet;
    }

    /**
     * Removes a remote operation from storage by its operation ID; callers handle any follow-up
     * for the local subscribes and registers.
     */
    private void cancel(OperationID opid) {
        if (logger.isTraceEnabled()) {
            logger.trace("cancel(opid={})", opid);
        }
        operationStorage.cancel(opid);
    }

    /**
     * Computes command duration from remaining timeout.
     *
     * @param timeout the timeout
     * @return the command duration
     */
    private static int computeDuration(long timeout) {
        // Rounds milliseconds up to whole seconds: 2500 gives 3, 1000 gives 1, 0 gives 0, and a
        // negative value above -1000 such as -500 also gives 0.
        return (int) Math.ceil(timeout / 1000.0f);
    }
}
