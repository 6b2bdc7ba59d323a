/*
 * Authenticates the client's credentials over TRP and opens sessions by sending TRP commands as
 * local operations and matching their responses. resolveValidate drives the sequence: beginResolve
 * runs a shared-key or SRP password exchange that yields a ResolvedCredentials holding a shared
 * secret, then beginValidate proves that secret to the peer and receives the assigned source ID,
 * which is cached in State. Every request goes through processLocal, which registers the operation
 * ID in a LocalOperationStore before sending so that recv can hand the matching response back to
 * the waiting future. The State's TEP send state decides whether operations use a secure or
 * unsecure ID and whether they carry a security scope.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.packet.Command;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.packet.Response;
import com.valvotia.dof.core.packet.trp.TRPCommandApplication;
import com.valvotia.dof.core.packet.trp.TRPReject;
import com.valvotia.dof.core.packet.trp.TRPRequestSessionCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestSessionResponse;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialCommand;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialResponse;
import com.valvotia.dof.core.packet.trp.TRPResponseApplication;
import com.valvotia.dof.core.packet.trp.TRPValidateCredentialCommand;
import com.valvotia.dof.core.packet.trp.TRPValidateCredentialResponse;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.authentication.AuthenticationUtil;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.credentials.KeyCredentials;
import com.valvotia.dof.core.security.credentials.PasswordCredentials;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.shared.SharedKeyCryptography;
import com.valvotia.dof.protocol.shared.SharedKeyResolutionRequestStage1PDU;
import com.valvotia.dof.protocol.shared.SharedKeyResolutionResponseStage1PDU;
import com.valvotia.dof.protocol.srp.SRPCryptography;
import com.valvotia.dof.protocol.srp.SRPResolutionRequestStage1PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionRequestStage2PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionResponseStage1PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionResponseStage2PDU;
import com.valvotia.iot.client.IoTCallback;
import com.valvotia.iot.client.IoTFuture;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TRPProcessor implements ApplicationProcessor
{
    /**
     * Overall budget in milliseconds (30 s) shared by resolution and validation in
     * resolveValidate.
     */
    private static final int RESOLVE_VALIDATE_TIMEOUT = 30 * 1000;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Pending TRP operations keyed by operation ID; processLocal adds entries and recv passes
     * matching responses to them.
     */
    private final LocalOperationStore localOperationStore;

    private final Credentials credentials;

    /**
     * Shared connection state: supplies the cipher, the security scope and the TEP send-state
     * flag, and caches the validated credentials.
     */
    private final State state;

    private final Client client;

    /**
     * Rejects null credentials and credentials bound to the broadcast domain, so resolve commands
     * built from these credentials name a concrete domain; the operation store runs on the
     * client's scheduled executor.
     */
    TRPProcessor(Credentials credentials, State state, Client client)
    {
        if (credentials == null)
            throw new IllegalArgumentException("credentials == null");
        if (credentials.getDomainID().isBroadcast())
            throw new IllegalArgumentException("credentials.getDomainID().isBroadcast()");
        localOperationStore = new LocalOperationStore(client.getScheduledExecutor());
        this.credentials = credentials;
        this.state = state;
        this.client = client;
    }

    /**
     * Returns the cached validated credentials if State already holds them; otherwise resolves and
     * then validates within RESOLVE_VALIDATE_TIMEOUT. Any failure completes the returned future
     * with the error and terminates the client connection; success stores the result in State
     * before completing, so later calls return it immediately.
     */
    IoTFuture<ValidatedCredentials> resolveValidate()
    {
        if (logger.isTraceEnabled())
            logger.trace("Resolving credentials {}", credentials);
        IoTFuture f;
        if (state.getCredentials() != null) {
            if (logger.isTraceEnabled())
                logger.trace("Already resolved {}", state.getCredentials());
            f = IoTFuture.completedFuture(state.getCredentials());
        } else {
            f = new IoTFuture();
            final IoTFuture future = f;
            // Fixed deadline: resolution gets the whole budget (end minus now is about 30000 ms),
            // and validation gets whatever is left when resolution finishes.
            long end = System.currentTimeMillis() + RESOLVE_VALIDATE_TIMEOUT;
            beginResolve(credentials, end - System.currentTimeMillis())
                .handle(new IoTCallback<ResolvedCredentials>()
                {
                    @Override
                    public void complete(ResolvedCredentials resolvedCredentials, IoTException e)
                    {
                        if (e != null) {
                            if (logger.isTraceEnabled())
                                logger.trace("Failed to resolve credentials {}", credentials, e);
                            future.complete(null, e);
                            client.terminateConnection(e);
                        } else {
                            if (logger.isTraceEnabled())
                                logger.trace("Credentials resolved successfully, validating.");
                            long remaining = end - System.currentTimeMillis();
                            // beginValidate throws for less than 1000 ms, so this check turns a
                            // late finish into a timeout error instead; e.g. if resolution took
                            // 29.4 s, remaining is 600 and the connection is terminated.
                            if (remaining < 1000) {
                                IoTException te = new IoTException(
                                    "Timed out before credentials could be validated");
                                future.complete(null, te);
                                client.terminateConnection(te);
                                return;
                            }
                            beginValidate(resolvedCredentials, remaining)
                                .handle(new IoTCallback<ValidatedCredentials>()
                                {
                                    @Override
                                    public void complete(ValidatedCredentials validatedCredentials
                                        , IoTException e)
                                    {
                                        if (e != null) {
                                            if (logger.isTraceEnabled())
                                                logger.trace("Failed to validate credentials {}"
                                                    , credentials, e);
                                            future.complete(null, e);
                                            client.terminateConnection(e);
                                            return;
                                        }
                                        if (logger.isTraceEnabled())
                                            logger.trace("Credentials validated with assigned sid {}"
                                                , validatedCredentials.getSid());
                                        // Stored before completing the future so that callbacks
                                        // reacting to completion already see the credentials in
                                        // State.
                                        state.setCredentials(validatedCredentials);
                                        future.complete(validatedCredentials, null);
                                    }
                                });
                        }
                    }
                });
        }
        return f;
    }

    @Override
    public void recv(Packet packet) throws Exception
    {
        if (logger.isTraceEnabled())
            logger.trace("recv({})", packet);
        // A packet whose operation ID has no source ID cannot be matched to a local operation; it
        // is handed to the SID query processor, and a SID query is sent only when addPacket
        // returns true.
        if (packet.getOpid() != null && packet.getOpid().getSourceID() == null) {
            if (client.getSidQueryProcessor().addPacket(packet))
                client.sendSIDQuery();
        } else {
            // Process local response.
            if (!packet.isCommand() && localOperationStore.contains(packet.getOpid()))
                localOperationStore.response((Response)packet);
            else {
                // Commands, and responses whose opid is not pending in the local store, end up
                // here and are only logged.
                if (logger.isWarnEnabled())
                    logger.warn("Received unexpected TRP packet {}", packet);
            }
        }
    }

    /**
     * Allocates a fresh operation ID, secure once the TEP send state is finalized and unsecure
     * before that, and sends the command as the first attempt (retry 0).
     */
    private IoTFuture<TRPResponseApplication> processLocal(TRPCommandApplication trp, long timeout)
    {
        return processLocal(state.isTEPSendStateFinalized() ? client.createSecureOPID()
            : client.createUnsecureOPID(), 0, trp, timeout);
    }

    /**
     * Sends one TRP command and returns a future for its TRPResponseApplication. The timeout
     * bounds the wait in the local store and is also sent, rounded up to whole seconds, as the
     * command's duration. Passing an existing opid with a higher retry lets a multi-step exchange
     * continue on the same operation, as beginResolvePassword does.
     */
    private IoTFuture<TRPResponseApplication> processLocal(OperationID opid, int retry
        , TRPCommandApplication trp, long timeout)
    {
        // The scope is attached only after the TEP send state is finalized, matching the secure
        // opid choice in the overload above.
        SecurityScope scope = state.isTEPSendStateFinalized() ? state.getScope() : null;
        Command command = new Command(
            opid, 1, retry, computeDuration(timeout), scope, true, trp);
        final IoTFuture<TRPResponseApplication> f = new IoTFuture();

        // Registering before client.send means a fast response already finds its opid in the store
        // when recv checks contains; registering after sending could let that response be logged
        // as unexpected.
        localOperationStore.add(opid, timeout).handle(new IoTCallback<Response>()
        {
            @Override
            public void complete(Response result, IoTException e)
            {
                if (e != null) {
                    logger.trace("TRP request failed {}", e);
                    f.completeExceptionally(e);
                } else {
                    // Any other application type fails the future with an error naming its class
                    // instead of a ClassCastException.
                    if (result.getApplication() instanceof TRPResponseApplication)
                        f.complete((TRPResponseApplication)result.getApplication());
                    else
                        f.completeExceptionally(new IoTException(
                            "Unexpected response application: "
                            + result.getApplication().getClass()));
                }
            }
        });
        client.send(command);
        return f;
    }

    /**
     * Chooses the exchange by credential type: KEY runs the shared-key proof, PASSWORD runs the
     * two-stage SRP exchange, and any other type yields an already failed future. A timeout under
     * one second is thrown to the caller as IllegalArgumentException, not reported through the
     * future.
     */
    private IoTFuture<ResolvedCredentials> beginResolve(Credentials credentials, long timeout)
    {
        if (timeout < 1000)
            throw new IllegalArgumentException("Timeout must be at least 1 second");
        return credentials.getType() == Credentials.KEY
            ? beginResolveKey((KeyCredentials)credentials, timeout)
            : credentials.getType() == Credentials.PASSWORD
                ? beginResolvePassword((PasswordCredentials)credentials, timeout)
                : IoTFuture.exceptionallyCompletedFuture(new IoTException(
                    "Unsupported credential type: " + credentials.getType()));
    }

    /**
     * Resolves key credentials in one round trip: sends the identity plus VALID_A over a fresh
     * msgA, then checks the peer's VALID_B against a local recomputation from the same shared key.
     * The resolved result carries the credentials' own shared key as its secret.
     */
    private IoTFuture<ResolvedCredentials> beginResolveKey(KeyCredentials credentials, long timeout)
    {
        if (credentials == null)
            throw new IllegalArgumentException("credentials == null");
        byte[] msgA = com.valvotia.dof.protocol.shared.SharedKeyCryptography.msgA();
        byte[] kshared = credentials.getSharedKey();
        final SharedKeyResolutionRequestStage1PDU identityResolution
            = new SharedKeyResolutionRequestStage1PDU(
                new SecurityNodeIdentifierPDU(credentials.getIdentity().getPDU())
                , SharedKeyCryptography.VALID_A(kshared, msgA));
        final TRPResolveCredentialCommand resolveCommand = new TRPResolveCredentialCommand(
            state.getCipher(), credentials.getDomainID(), identityResolution);
        final IoTFuture<ResolvedCredentials> f = new IoTFuture();
        processLocal(resolveCommand, timeout).handle(new IoTCallback<TRPResponseApplication>()
        {
            @Override
            public void complete(TRPResponseApplication response, IoTException e)
            {
                if (e != null) {
                    f.complete(null, e);
                    return;
                }
                // A TRP_REJECT completes with the reject's own exception; apart from a reject,
                // only the resolve and resolve-discovered opcodes are accepted.
                if (response.getOpcode() == Opcodes.TRP_REJECT) {
                    TRPReject reject = (TRPReject)response;
                    if (logger.isTraceEnabled())
                        logger.trace("Resolve key failed: {}", reject);
                    f.complete(null, reject.asException());
                } else if (response.getOpcode() != Opcodes.TRP_RESOLVE_CREDENTIAL
                    && response.getOpcode() != Opcodes.TRP_RESOLVE_DISCOVERED_CREDENTIAL) {
                    f.complete(null, new IoTException(
                        "Invalid response opcode: " + response.getOpcode()));
                } else {
                    final TRPResolveCredentialResponse resolveResponse
                        = (TRPResolveCredentialResponse)response;
                    final SharedKeyResolutionResponseStage1PDU resolutionResponse
                        = (SharedKeyResolutionResponseStage1PDU)resolveResponse.getResponse();

                    // A concrete domain in the command wins; only a broadcast request takes the
                    // domain reported in the response. The chosen domain feeds both the VALID_B
                    // check and the result.
                    final DomainID resolveDomainID;
                    if (!resolveCommand.getDomainID().isBroadcast())
                        resolveDomainID = resolveCommand.getDomainID();
                    else
                        resolveDomainID = resolveResponse.getDomainID();
                    byte[] validB = resolutionResponse.getValidB();
                    // msgB is the first 8 bytes of validB; Arrays.copyOf pads with zero bytes if
                    // validB is shorter than 8.
                    byte[] msgB = Arrays.copyOf(validB, 8);

                    // Recomputing VALID_B from the local shared key, both messages and the domain
                    // bytes, then comparing it with the received value, checks that the peer used
                    // the same key and domain; a mismatch fails with RESOLUTION_FAILED.
                    byte[] recomputedValidB = SharedKeyCryptography.VALID_B(
                        kshared, msgA, msgB, resolveDomainID.toBytes());

                    if (Arrays.equals(recomputedValidB, validB)) {
                        f.complete(new ResolvedCredentials(credentials.getType()
                            , resolveDomainID, credentials.getIdentity(), credentials.getSharedKey())
                            , null);
                    } else {
                        f.complete(null, new AuthenticationException(AuthenticationException.RESOLUTION_FAILED));
                    }
                }
            }
        });
        return f;
    }

    /**
     * Resolves password credentials with SRP in two requests on one operation ID: stage 2 sends
     * the identity and public value A and receives B and the salt s; stage 1 sends the VALID_A
     * proof and receives validB and a KEY value, from which the shared key is derived. Both
     * requests share one deadline, so the second gets only the time the first left.
     */
    private IoTFuture<ResolvedCredentials> beginResolvePassword(
        PasswordCredentials credentials, long timeout)
    {
        if (credentials == null)
            throw new IllegalArgumentException("credentials == null");
        //Initiate SRP request.
        byte[] a = SRPCryptography.a();
        // The secret value a stays in this method's closure because computing S needs it again
        // once B arrives.
        final byte[] A = SRPCryptography.A(SRPCryptography.g, a, SRPCryptography.N);
        final SRPResolutionRequestStage2PDU stage2
            = new SRPResolutionRequestStage2PDU(
                new SecurityNodeIdentifierPDU(credentials.getIdentity().getPDU())
                , A);

        // Allocated here rather than in processLocal because both stages must use this same opid;
        // stage 1 is later sent on it with retry 1.
        final OperationID opid = state.isTEPSendStateFinalized() ? client.createSecureOPID()
            : client.createUnsecureOPID();
        final TRPResolveCredentialCommand stage2Command = new TRPResolveCredentialCommand(
            state.getCipher(), credentials.getDomainID(), stage2);
        final IoTFuture<ResolvedCredentials> f = new IoTFuture();
        long end = System.currentTimeMillis() + timeout;
        processLocal(opid, 0, stage2Command, end - System.currentTimeMillis())
            .handle(new IoTCallback<TRPResponseApplication>()
            {
                @Override
                public void complete(TRPResponseApplication r2, IoTException e)
                {
                    if (e != null) {
                        f.complete(null, e);
                        return;
                    }
                    if (r2.getOpcode() == Opcodes.TRP_REJECT) {
                        TRPReject reject = (TRPReject)r2;
                        if (logger.isTraceEnabled())
                            logger.trace("Resolve password failed: {}", reject);
                        f.complete(null, reject.asException());
                    } else if (r2.getOpcode() != Opcodes.TRP_RESOLVE_CREDENTIAL
                        && r2.getOpcode() != Opcodes.TRP_RESOLVE_DISCOVERED_CREDENTIAL) {
                        f.complete(null, new IoTException(
                            "Invalid response opcode: " + r2.getOpcode()));
                    } else {
                        TRPResolveCredentialResponse resolveResponse
                            = (TRPResolveCredentialResponse)r2;
                        SRPResolutionResponseStage2PDU stage2Response
                            = (SRPResolutionResponseStage2PDU)resolveResponse.getResponse();

                        // As in key resolution, a broadcast request takes the domain from the
                        // response; the stage-1 command is then addressed to that domain.
                        final DomainID domainID;
                        if (!stage2Command.getDomainID().isBroadcast())
                            domainID = stage2Command.getDomainID();
                        else
                            domainID = resolveResponse.getDomainID();
                        final byte[] B = stage2Response.getB();
                        final byte[] s = stage2Response.getS();

                        // Client-side SRP steps: u from A and B, x from the salt and the stored
                        // partial x, w from g and x, then S from B, w, a, u and x; kSRP is derived
                        // from S.
                        byte[] u = SRPCryptography.u(A, B);
                        byte[] partialX = credentials.getPartialX();
                        byte[] x = SRPCryptography.x(s, partialX);
                        byte[] w = SRPCryptography.w(SRPCryptography.N, SRPCryptography.g, x);
                        byte[] S = SRPCryptography.S(B, w, a, u, x, SRPCryptography.N);
                        final byte[] kSRP = SRPCryptography.K_SRP(S);

                        // VALID_A over A, B and S lets the peer check that this side computed the
                        // same S.
                        byte[] validA = SRPCryptography.VALID_A(A, B, S);
                        final SRPResolutionRequestStage1PDU stage1
                            = new SRPResolutionRequestStage1PDU(validA);
                        final TRPResolveCredentialCommand stage1Command
                            = new TRPResolveCredentialCommand(state.getCipher(), domainID, stage1);

                        // Same opid with retry 1 and only the time left before end; e.g. a 30000
                        // ms budget with 4000 ms spent in stage 2 leaves 26000 ms.
                        processLocal(opid, 1, stage1Command
                            , end - System.currentTimeMillis())
                            .handle(new IoTCallback<TRPResponseApplication>()
                            {
                                @Override
                                public void complete(TRPResponseApplication r1, IoTException e)
                                {
                                    if (e != null) {
                                        f.complete(null, e);
                                        return;
                                    }
                                    // Stage 1 accepts only TRP_RESOLVE_CREDENTIAL, unlike stage 2,
                                    // which also allows the discovered-credential opcode.
                                    if (r1.getOpcode() == Opcodes.TRP_REJECT) {
                                        TRPReject reject = (TRPReject)r1;
                                        if (logger.isTraceEnabled()) {
                                            logger.trace(
                                                "Resolve password failed: {}", reject);
                                        }
                                        f.complete(null, reject.asException());
                                    } else if (r1.getOpcode() != Opcodes.TRP_RESOLVE_CREDENTIAL) {
                                        f.complete(null, new IoTException(
                                            "Invalid response opcode: " + r1.getOpcode()));
                                    } else {
                                        TRPResolveCredentialResponse resolveResponse
                                            = (TRPResolveCredentialResponse)r1;
                                        SRPResolutionResponseStage1PDU stage1Response
                                            = (SRPResolutionResponseStage1PDU)
                                                resolveResponse.getResponse();
                                        byte[] validB = stage1Response.getValidB();
                                        byte[] KEY = stage1Response.getKey();
                                        // The shared key is derived with the State's cipher from
                                        // KEY, kSRP and validB, and becomes the resolved secret
                                        // that beginValidate later proves.
                                        final byte[] kShared = SRPCryptography.K_SHARED(
                                            AuthenticationUtil.getEncryptor(state.getCipher())
                                                , KEY, kSRP, validB);
                                        f.complete(
                                            new ResolvedCredentials(credentials.getType()
                                                , domainID
                                                , credentials.getIdentity()
                                                , kShared));
                                    }
                                }
                            });
                    }
                }
            });
        return f;
    }

    /**
     * Sends a session request as a local operation and completes with the
     * TRPRequestSessionResponse, or with the reject's exception, or with an invalid-opcode error
     * for any other reply.
     */
    public IoTFuture<TRPRequestSessionResponse> beginSession(
        final TRPRequestSessionCommand requestSessionCommand, long timeout)
    {
        final IoTFuture<TRPRequestSessionResponse> f = new IoTFuture();
        processLocal(requestSessionCommand, timeout).handle(new IoTCallback<TRPResponseApplication>()
        {
            @Override
            public void complete(TRPResponseApplication response, IoTException e)
            {
                if (e != null) {
                    f.complete(null, e);
                    return;
                }
                if (response.getOpcode() == Opcodes.TRP_REJECT) {
                    TRPReject reject = (TRPReject)response;
                    if (logger.isTraceEnabled())
                        logger.trace("Begin session failed: {}", reject);
                    f.complete(null, reject.asException());
                } else if (response.getOpcode() == Opcodes.TRP_REQUEST_SESSION) {
                    TRPRequestSessionResponse sessionResponse
                        = (TRPRequestSessionResponse)response;
                    if (logger.isTraceEnabled()) {
                        logger.trace("Session response received. Command={} response={}"
                            , requestSessionCommand, sessionResponse);
                    }
                    f.complete(sessionResponse, null);
                } else {
                    f.complete(null, new IoTException(
                        "Invalid response opcode: " + response.getOpcode()));
                }
            }
        });
        return f;
    }

    /**
     * Proves knowledge of the resolved shared secret: sends VALID_A over a fresh msgA together
     * with the domain, type and identity, and accepts the response only if isValid confirms it
     * against the sent command and the same secret. On success the response's source ID becomes
     * the sid of the ValidatedCredentials. Timeouts under one second throw
     * IllegalArgumentException.
     */
    private IoTFuture<ValidatedCredentials> beginValidate(
        final ResolvedCredentials credentials, long timeout)
    {
        if (timeout < 1000)
            throw new IllegalArgumentException("Timeout must be at least 1 second");
        final byte[] sharedSecret = credentials.getSharedSecret();
        byte[] msgA = SharedKeyCryptography.msgA();
        byte[] validA = SharedKeyCryptography.VALID_A(sharedSecret, msgA);

        final TRPValidateCredentialCommand validateCommand = new TRPValidateCredentialCommand(
            state.getCipher(), credentials.getDomainID(), credentials.getCredentialType()
            , credentials.getIdentity(), validA);
        final IoTFuture<ValidatedCredentials> f = new IoTFuture();
        processLocal(validateCommand, timeout).handle(new IoTCallback<TRPResponseApplication>()
        {
            @Override
            public void complete(TRPResponseApplication response, IoTException e)
            {
                if (e != null) {
                    f.complete(null, e);
                    return;
                }
                if (response.getOpcode() == Opcodes.TRP_REJECT) {
                    TRPReject reject = (TRPReject)response;
                    if (logger.isTraceEnabled())
                        logger.trace("Validate failed: {}", reject);
                    f.complete(null, reject.asException());
                } else if (response.getOpcode() == Opcodes.TRP_VALIDATE_CREDENTIAL) {
                    TRPValidateCredentialResponse validateResponse
                        = (TRPValidateCredentialResponse)response;
                    // A response that fails the proof check completes with VALIDATION_FAILED
                    // instead of producing credentials.
                    if (!validateResponse.isValid(validateCommand, sharedSecret)) {
                        if (logger.isTraceEnabled())
                            logger.trace("Failed to validate: {}", credentials);
                        f.complete(null, new AuthenticationException(AuthenticationException.VALIDATION_FAILED));
                    } else {
                        ValidatedCredentials validatedCredentials
                            = new ValidatedCredentials(credentials, validateResponse.getSourceID());
                        if (logger.isTraceEnabled()) {
                            logger.trace("Successfully validated credentials: {}"
                                , validatedCredentials);
                        }
                        f.complete(validatedCredentials, null);
                    }
                } else {
                    f.complete(null, new IoTException(
                        "Invalid response opcode: " + response.getOpcode()));
                }
            }
        });
        return f;
    }

    /**
     * Converts milliseconds to whole seconds, rounding up so a partial second still counts: 1500
     * gives 2, 30000 gives 30, 999 gives 1. The division is done in float before Math.ceil,
     * because long division would truncate first.
     */
    private static int computeDuration(long timeout)
    {
        return (int)Math.ceil(timeout / 1000f);
    }
}
