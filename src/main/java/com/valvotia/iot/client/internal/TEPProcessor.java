/*
 * Runs the client side of TEP negotiation: opening or rekeying a session, adding permissions to
 * it, and refusing TEP commands the peer starts. Each outgoing command goes through processLocal,
 * which registers its operation ID in a LocalOperationStore with a timeout before sending. recv
 * hands matching responses back to that store, and that completes the waiting future. beginSession
 * and extend each run two steps: a request whose accept reply carries a ticket and a responder
 * MAC, checked against an HMAC-SHA256 computed here, then a TEPConfirm carrying the initiator's
 * MAC. The shared State holds cipher, credentials, security mode, scope, expiry, periods and the
 * permission cache, and confirmOPID marks a pending session confirm so a no-op can complete it.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.exception.security.SessionAuthenticationException;
import com.valvotia.dof.core.packet.Application;
import com.valvotia.dof.core.packet.Command;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.packet.Response;
import com.valvotia.dof.core.packet.tep.TEPAcceptAugment;
import com.valvotia.dof.core.packet.tep.TEPAcceptSession;
import com.valvotia.dof.core.packet.tep.TEPConfirm;
import com.valvotia.dof.core.packet.tep.TEPConfirmAck;
import com.valvotia.dof.core.packet.tep.TEPEndSession;
import com.valvotia.dof.core.packet.tep.TEPNoOp;
import com.valvotia.dof.core.packet.tep.TEPReject;
import com.valvotia.dof.core.packet.tep.TEPRequestAugment;
import com.valvotia.dof.core.packet.tep.TEPRequestSession;
import com.valvotia.dof.core.packet.tep.TEPSessionEnding;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.IAmPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.PermissionMap;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.dof.core.security.permission.ProviderPermission;
import com.valvotia.dof.core.security.permission.RequestorPermission;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.security.SecureHashAlgorithm;
import com.valvotia.dof.protocol.security.SessionInitiatorBlockPDU;
import com.valvotia.dof.protocol.tep.SessionInitializationPDU;
import com.valvotia.iot.client.IoTCallback;
import com.valvotia.iot.client.IoTFuture;
import com.valvotia.iot.client.exception.ConnectionTerminatedException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles TEP session and augment negotiation for the client, which is always the initiator.
 */
public class TEPProcessor implements ApplicationProcessor {
  /**
   * Session length asked for in every session request; the expiry is set from the duration the
   * peer grants, not from this value.
   */
  private static final int DESIRED_SESSION_DURATION = 1440;
  /**
   * Counted in sessionTimeUnit and turned into milliseconds by getRekeyThreshold, so it means 5
   * minutes normally and 5 seconds with debug rekeys.
   */
  private static final int REKEY_THRESHOLD = 5;


  private final Logger logger = LoggerFactory.getLogger(getClass());
  private final LocalOperationStore localOperationStore;
  private final State state;
  private final Client client;
  private final TimeUnit sessionTimeUnit;
  /**
   * Opid of the session confirm in flight. It is set in confirmSession just before sending and
   * cleared when that confirm completes; while it is set, a received TEPNoOp completes that
   * operation with a null response. Augment confirms never set it.
   */
  private final AtomicReference<OperationID> confirmOPID = new AtomicReference<>();


  /**
   * Both arguments must be non-null or IllegalArgumentException is thrown. The operation store's
   * timeouts run on the client's scheduled executor, and isDebugRekeys switches every granted
   * duration and the rekey threshold from minutes to seconds.
   */
  TEPProcessor(State state, Client client, boolean isDebugRekeys) {
    if (state == null)
      throw new IllegalArgumentException("state == null");
    if (client == null)
      throw new IllegalArgumentException("client == null");

    this.localOperationStore = new LocalOperationStore(client.getScheduledExecutor());
    this.state = state;
    this.client = client;
    this.sessionTimeUnit = isDebugRekeys ? TimeUnit.SECONDS : TimeUnit.MINUTES;
  }

  /**
   * Example: 5 minutes gives 300000 ms, and 5 seconds in debug mode gives 5000 ms;
   * sessionEndingRecv uses this to pull the expiry forward.
   */
  long getRekeyThreshold() {
    return sessionTimeUnit.toMillis(REKEY_THRESHOLD);
  }

  @Override
  public void recv(Packet packet) throws Exception {
    if (logger.isTraceEnabled()) {
      logger.trace("recv({})", packet);
    }

    try {
      // A response whose opid is not pending falls through to the type dispatch, where the accept
      // and ack handlers treat it as fatal.
      if (!packet.isCommand() && localOperationStore.contains(packet.getOpid())) {
        // Handle this response locally
        this.localOperationStore.response((Response) packet);
      } else {
        Application application = packet.getApplication();

        if (application instanceof TEPNoOp) {
          // If a no-op is received while waiting for a TEP Confirm Ack, treat it as the ack
          OperationID opid = this.confirmOPID.get();
          // With no session confirm pending, a no-op is ignored.
          if (opid != null) { // Create semi-fake response
            if (logger.isTraceEnabled()) {
              logger.trace("Treated noop as TEPConfirmAck");
            }
            // confirmSession's callback takes this null response as a successful ack.
            this.localOperationStore.response(opid, null);
          }
        } else if (application instanceof TEPRequestSession) {
          requestSessionRecv(packet);
        } else if (application instanceof TEPRequestAugment) {
          requestAugmentRecv(packet);
        } else if (application instanceof TEPAcceptSession) {
          acceptSessionRecv(packet);
        } else if (application instanceof TEPAcceptAugment) {
          acceptAugmentRecv(packet);
        } else if (application instanceof TEPConfirm) {
          confirmRecv(packet);
        } else if (application instanceof TEPConfirmAck) {
          confirmAckRecv(packet);
        } else if (application instanceof TEPSessionEnding) {
          sessionEndingRecv(packet);
        } else if (application instanceof TEPEndSession) {
          endSessionRecv(packet);
        } else {
          if (logger.isErrorEnabled()) {
            logger.error("Not implemented: {}", packet.getOpcode());
          }
        }
      }
    } catch (FatalReceiveException e) {
      // Protocol violations such as an unmatched accept or a peer-initiated session request end
      // here with the connection terminated.
      if (this.logger.isErrorEnabled()) {
        this.logger.error("Failed to process TEP packet {}", e.toString());
      }
      this.client.terminateConnection(e);
    } catch (Exception e) {
      if (this.logger.isDebugEnabled()) {
        this.logger.error("Failed to process TEP packet", e);
      } else if (this.logger.isErrorEnabled()) {
        this.logger.error("Failed to process TEP packet {}", e.toString());
      }
    }
  }

  /**
   * Opens a new session, or rekeys the current one when isRekey is true, and completes with the
   * granted duration and both sides' permission maps. The request and the confirm share one 30
   * second budget: endTime is fixed once and each step gets what is left, so a request that takes
   * 12 s leaves 18 s for the confirm. Each failure branch here both fails the future and
   * terminates the connection.
   */
  IoTFuture<SessionResult> beginSession(final boolean isRekey) {
    final CipherAlgorithm cipher = this.state.getCipher();
    final ValidatedCredentials credentials = this.state.getCredentials();

    if (cipher == null || credentials == null) {
      if (this.logger.isErrorEnabled()) {
        this.logger.error("Cipher or credentials not known, unable to start session");
      }

      this.client.terminateConnection(new IoTException("Cipher or credentials not known, unable to start session"));
      return IoTFuture.exceptionallyCompletedFuture(
          new IoTException("Cipher or credentials not known, unable to start session"));
    }

    // A rekey keeps the existing security mode. The first session builds a CCM mode from the
    // negotiated mode before any request is sent, because the accept callback installs the new key
    // into it.
    if (!isRekey) {
      // Create Security Mode before negotiation
      try {
        SecurityMode securityMode = CCMSecurityMode.create(this.state, this.state.getNegotiatedSecurityMode());
        this.state.setSecurityMode(securityMode);
      } catch (AuthenticationException e) {
        this.client.terminateConnection(e);
        return IoTFuture.exceptionallyCompletedFuture(e);
      }
    }

    // Create initial request command
    final PermissionSet perms = new PermissionSet.Builder()
        .addPermission(new IAmPermission(credentials.getSid()))
        .addPermission(BindingPermission.ALL_BINDINGS)
        .addPermission(ProviderPermission.INSTANCE)
        .addPermission(RequestorPermission.INSTANCE)
        .build();
    // The requested permissions are this identity's SID, all bindings, provider and requestor. The
    // key request also supplies the initiator nonce Ni used in both MACs below. extend passes the
    // two flags the other way round.
    final KeyRequest keyRequest =
        KeyRequest.create(true, false, credentials.getCredentialType(), credentials.getIdentity(), perms);
    // Deadline shared by the request and the confirm.
    final long endTime = System.currentTimeMillis() + 30000;
    final IoTFuture<SessionResult> sessionFuture = new IoTFuture<SessionResult>();

    // The request gets the whole remaining budget, which requestSession turns into whole seconds
    // for the command.
    requestSession(keyRequest, isRekey, endTime - System.currentTimeMillis()).handle(new IoTCallback<Response>() {
      @Override
      public void complete(final Response response, final IoTException e) {
        // Resets the first byte that requestSession set, on success and failure alike, before
        // anything else in this callback.
        TEPProcessor.this.state.setCommandAppFirstByte((byte) 0);

        if (e != null) {
          TEPProcessor.this.logger.warn("Request session failed", e);
          TEPProcessor.this.client.terminateConnection(e);
          sessionFuture.completeExceptionally(e);
          return;
        }

        // requestSession completes normally only for the accept opcode, so the reply is taken to
        // carry a TEPAcceptSession.
        final TEPAcceptSession accept = (TEPAcceptSession) response.getApplication();
        // The session key is recovered from the initiator ticket using the cipher and the shared
        // secret of the validated credentials.
        final byte[] keyR = credentials.getSharedSecret();
        final byte[] sessionKey = accept.getInitiatorTicket().getSessionKey(cipher, keyR);
        final KeyRequest responderRequest = accept.getResponderRequest();

        final byte[] Ni = keyRequest.getNonce();
        final byte[] Nr = responderRequest.getNonce();
        final SessionInitializationPDU SBlock = accept.getSBlock();
        final byte[] S = SBlock.toBytes();
        final byte[] IDr = responderRequest.getNodeID().toBytes();
        // The responder's MAC covers both nonces, each padded by Cryptography.pad(16, ...), then
        // the S block bytes and the responder node ID. The initiator's MAC below covers only the
        // padded nonces, so the two values differ even though they use the same key.
        final byte[] expectedResponderConfirmation = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, sessionKey,
            Cryptography.pad(16, Ni), Cryptography.pad(16, Nr), S, IDr);
        final byte[] initiatorConfirmation = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, sessionKey,
            Cryptography.pad(16, Ni), Cryptography.pad(16, Nr));
        // The granted duration is read in sessionTimeUnit; for example, 1440 granted in minute
        // mode is 86400000 ms.
        final long durationMillis = TEPProcessor.this.sessionTimeUnit.toMillis(accept.getGrantedDuration());
        // nextPeriod, returned by the security mode when it takes the new key, tags the
        // permissions granted below.
        final byte nextPeriod = TEPProcessor.this.state.getSecurityMode().setNextSessionKey(sessionKey);

        TEPProcessor.this.state.setSessionExpiration(System.currentTimeMillis() + durationMillis);

        // A mismatch means the reply's confirmation was not made with this session key. The future
        // fails with RESPONDER_AUTHENTICATION_FAILED and the connection ends.
        if (!Arrays.equals(expectedResponderConfirmation, accept.getTicketConfirmation())) {
          SessionAuthenticationException reason = new SessionAuthenticationException(SessionAuthenticationException.RESPONDER_AUTHENTICATION_FAILED);
          sessionFuture.completeExceptionally(reason);
          TEPProcessor.this.client.terminateConnection(reason);
        } else {
          // On a match, scope and both permission sets are recorded under nextPeriod for the full
          // granted duration. Receive state is then finalized before the confirm goes out; send
          // state is finalized only through the Runnable that confirmSession hands to client.send.
          TEPProcessor.this.state.setScope(accept.getSessionScope());
          TEPProcessor.this.state.getPermissionCache().grantMy(nextPeriod, keyRequest.getPermissions(),
              accept.getInitiatorPermissionScopes(), durationMillis);
          TEPProcessor.this.state.getPermissionCache().grantHis(nextPeriod, accept.getResponderRequest().getPermissions(),
              accept.getResponderPermissionScopes(), durationMillis);
          TEPProcessor.this.receiveStateFinalized();

          TEPProcessor.this.confirmSession(response.getOpid(), initiatorConfirmation, isRekey,
              endTime - System.currentTimeMillis())
              .handle(new IoTCallback<Void>() {
                @Override
                public void complete(Void ignored, IoTException e) {
                  // Cleared first, whatever the outcome, so a later no-op is no longer taken as an
                  // ack.
                  TEPProcessor.this.confirmOPID.set(null);

                  if (e != null) {
                    if (TEPProcessor.this.logger.isTraceEnabled()) {
                      TEPProcessor.this.logger.trace("Session confirmation failed", e);
                    }
                    sessionFuture.completeExceptionally(e);
                    TEPProcessor.this.client.terminateConnection(e);
                  } else {
                    if (TEPProcessor.this.logger.isTraceEnabled()) {
                      TEPProcessor.this.logger.trace("Session established");
                    }

                    // Each side's map links every requested permission to the permission group IDs
                    // of its granted scope, built by toMap.
                    final SessionResult result = new SessionResult(accept.getGrantedDuration(),
                        toMap(keyRequest.getPermissions(), accept.getInitiatorPermissionScopes()),
                        toMap(accept.getResponderRequest().getPermissions(), accept.getResponderPermissionScopes()));

                    sessionFuture.complete(result);
                  }
                }
              });
        }
      }
    });

    return sessionFuture;
  }

  /**
   * Sends TEPRequestSession and completes with the reply only when it has the accept opcode. A
   * TEP_REJECT fails the future with the reject's own exception, and any other opcode fails it
   * with an IoTException. Nothing here terminates the connection; beginSession does that.
   */
  private IoTFuture<Response> requestSession(final KeyRequest keyRequest, final boolean isRekey, final long timeout) {
    final CipherAlgorithm cipher = this.state.getCipher();
    final ValidatedCredentials credentials = this.state.getCredentials();

    if (cipher == null || credentials == null) {
      if (this.logger.isErrorEnabled()) {
        this.logger.error("Cipher or credentials not known, unable to start session");
      }
      return IoTFuture.exceptionallyCompletedFuture(new IoTException(
          "Cipher or credentials not known, unable to start session"));
    }

    if (this.logger.isTraceEnabled()) {
      this.logger.trace("Beginning session with keyRequest={}", keyRequest);
    }

    final SessionInitiatorBlockPDU block = new SessionInitiatorBlockPDU(DESIRED_SESSION_DURATION,
        this.state.getNegotiatedSecurityMode(), keyRequest.getPDU());
    // A rekey leaves out the domain ID and attaches the current scope; a first session sends the
    // domain ID with no scope.
    final TEPRequestSession tepRequestSession = new TEPRequestSession(cipher, (isRekey ? null : credentials.getDomainID()),
        block);
    // Integer division to seconds: 29999 ms becomes 29, and anything under 1000 ms becomes 0.
    // processLocal turns it back into 29000 ms for the store timeout.
    final int duration = (int) (timeout / 1000);
    final OperationID opid;
    // The opid kind follows whether send state has been finalized, so the first session request
    // uses an unsecure opid and later requests a secure one.
    if (this.state.isTEPSendStateFinalized()) {
      opid = this.client.createSecureOPID();
    } else {
      opid = this.client.createUnsecureOPID();
    }
    final SecurityScope scope = isRekey ? this.state.getScope() : null;
    final Command command = new Command(opid, 0, 0, duration, scope, true, tepRequestSession);

    // Set before sending and reset to zero by the caller's callback once the reply arrives.
    final byte firstByte = (byte) 0x11;
    this.state.setCommandAppFirstByte(firstByte);

    final IoTFuture<Response> f = new IoTFuture<Response>();

    // No Runnable goes with the request; only the session confirm passes one.
    processLocal(command, null)
        .handle(new IoTCallback<Response>() {
          @Override
          public void complete(Response response, IoTException e) {
            if (e != null) {
              if (TEPProcessor.this.logger.isWarnEnabled()) {
                TEPProcessor.this.logger.warn("Begin session failed", e);
              }
              f.completeExceptionally(e);
            } else if (response.getOpcode() == Opcodes.TEP_REJECT) {
              TEPReject reject = (TEPReject) response.getApplication();
              f.completeExceptionally(reject.asException());
            } else if (response.getOpcode() == Opcodes.TEP_ACCEPT_CONFIRM_ACK) {
              f.complete(response);
            } else {
              f.completeExceptionally(new IoTException("Invalid response opcode: " + response.getOpcode()));
            }
          }
        });

    return f;
  }

  /**
   * Sends TEPConfirm under the request's own opid and completes with null on a
   * TEP_ACCEPT_CONFIRM_ACK, or on a null response when a no-op stood in for it. A TEP_REJECT fails
   * the future with the reject's exception, and any other opcode fails it with an IoTException.
   */
  private IoTFuture<Void> confirmSession(final OperationID opid, final byte[] confirmation, boolean isRekey,
      final long timeout) {
    final TEPConfirm tepConfirm = new TEPConfirm(this.state.getCipher(), confirmation);
    final Command command = new Command(opid, 0, 1, (int) (timeout / 1000),
        (isRekey ? this.state.getScope() : null), true, tepConfirm);

    // Finalizes send state in the security mode and in State. client.send receives it along with
    // the confirm, so when it runs is decided there.
    final Runnable sendFinalized = new Runnable() {
      @Override
      public void run() {
        TEPProcessor.this.sendStateFinalized();
      }
    };

    final IoTFuture<Void> f = new IoTFuture<Void>();

    // Set before processLocal sends, so a no-op that arrives any time after the send finds it.
    this.confirmOPID.set(opid);

    processLocal(command, sendFinalized).handle(new IoTCallback<Response>() {
      @Override
      public void complete(Response response, IoTException e) {
        if (e != null) {
          if (TEPProcessor.this.logger.isWarnEnabled()) {
            TEPProcessor.this.logger.warn("Begin session failed", e);
          }
          f.completeExceptionally(e);
        } else if (response == null) {
          // There was no response, which means that a no-op was treated as the TEPConfirmAck
          f.complete(null);
        } else if (response.getOpcode() == Opcodes.TEP_REJECT) {
          TEPReject reject = (TEPReject) response.getApplication();
          f.completeExceptionally(reject.asException());
        } else if (response.getOpcode() == Opcodes.TEP_ACCEPT_CONFIRM_ACK) {
          f.complete(null);
        } else {
          f.completeExceptionally(new IoTException("Invalid response opcode: " + response.getOpcode()));
        }
      }
    });

    return f;
  }

  /**
   * Adds permissions to the current session and completes with the intersection of the initiator
   * scopes granted for them. It shares a 30 second budget across request and confirm like
   * beginSession, but failures only fail the future and leave the connection open.
   */
  IoTFuture<PermissionScope> extend(final PermissionSet permissions) {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("extend({})", permissions);
    }

    final ValidatedCredentials credentials = this.state.getCredentials();

    if (credentials == null) {
      return IoTFuture
          .exceptionallyCompletedFuture(new IoTException("Credentials not known, unable to augment"));
    }

    // Takes its flags the opposite way to beginSession, and its nonce becomes Ni for both MACs
    // below.
    final KeyRequest keyRequest =
        KeyRequest.create(false, true, credentials.getCredentialType(), credentials.getIdentity(), permissions);
    final long endTime = System.currentTimeMillis() + 30000;
    final IoTFuture<PermissionScope> f = new IoTFuture<PermissionScope>();

    requestAugment(keyRequest, endTime - System.currentTimeMillis()).handle(new IoTCallback<Response>() {
      @Override
      public void complete(final Response response, final IoTException e) {
        // Resets the first byte set by requestAugment, whatever the outcome.
        TEPProcessor.this.state.setCommandAppFirstByte((byte) 0);

        if (e != null) {
          TEPProcessor.this.logger.warn("Augment failed", e);
          f.completeExceptionally(e);
          return;
        }

        // requestAugment completes normally only for the accept opcode, so the reply is taken to
        // carry a TEPAcceptAugment.
        final TEPAcceptAugment accept = (TEPAcceptAugment) response.getApplication();
        final byte[] keyR = credentials.getSharedSecret();
        final byte[] sessionKey = accept.getInitiatorTicket().getSessionKey(TEPProcessor.this.state.getCipher(), keyR);
        final KeyRequest responderRequest = accept.getResponderRequest();

        final byte[] Ni = keyRequest.getNonce();
        final byte[] Nr = responderRequest.getNonce();
        final byte[] IDr = responderRequest.getNodeID().toBytes();
        // Unlike the session check, the responder MAC here covers the padded nonces and the
        // responder node ID, with no S block.
        final byte[] expectedResponderConfirmation = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, sessionKey,
            Cryptography.pad(16, Ni), Cryptography.pad(16, Nr), IDr);
        final byte[] initiatorConfirmation = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, sessionKey,
            Cryptography.pad(16, Ni), Cryptography.pad(16, Nr));

        // On a mismatch only the future fails with RESPONDER_AUTHENTICATION_FAILED; the session
        // stays up.
        if (!Arrays.equals(expectedResponderConfirmation, accept.getTicketConfirmation())) {
          SessionAuthenticationException reason = new SessionAuthenticationException(SessionAuthenticationException.RESPONDER_AUTHENTICATION_FAILED);
          f.completeExceptionally(reason);
        } else {
          // The permissions are not cached yet; confirmAugment caches them only when the ack
          // arrives.
          TEPProcessor.this.confirmAugment(response.getOpid(), initiatorConfirmation, permissions,
              accept.getInitiatorPermissionScopes(),
              accept.getResponderRequest().getPermissions(), accept.getResponderPermissionScopes(),
              endTime - System.currentTimeMillis())
              .handle(new IoTCallback<Void>() {
                @Override
                public void complete(Void ignored, final IoTException e) {
                  if (e != null) {
                    if (TEPProcessor.this.logger.isTraceEnabled()) {
                      TEPProcessor.this.logger.trace("Augment failed", e);
                    }
                    f.completeExceptionally(e);
                  } else {
                    // The reported result merges all granted initiator scopes into one through
                    // intersectAll.
                    PermissionScope result =
                        PermissionScope.intersectAll(accept.getInitiatorPermissionScopes());

                    if (TEPProcessor.this.logger.isTraceEnabled()) {
                      TEPProcessor.this.logger.trace("Augment complete for {}: {}", permissions, result);
                    }

                    f.complete(result);
                  }
                }
              });
        }
      }
    });

    return f;
  }

  /**
   * Works like requestSession, except that here the block asks for duration 0, the opid is a
   * secure one, the current scope is attached, and a different first byte is set.
   */
  private IoTFuture<Response> requestAugment(final KeyRequest keyRequest, final long timeout) {
    final CipherAlgorithm cipher = this.state.getCipher();
    final ValidatedCredentials credentials = this.state.getCredentials();

    if (cipher == null || credentials == null) {
      if (this.logger.isErrorEnabled()) {
        this.logger.error("Cipher or credentials not known, unable to augment");
      }

      return IoTFuture
          .exceptionallyCompletedFuture(new IoTException("Cipher or credentials not known, unable to augment"));
    }

    if (this.logger.isTraceEnabled()) {
      this.logger.trace("Augmenting with keyRequest={}", keyRequest);
    }

    final SessionInitiatorBlockPDU block = new SessionInitiatorBlockPDU(0, this.state.getNegotiatedSecurityMode(),
        keyRequest.getPDU());
    final TEPRequestAugment tepRequestAugment = new TEPRequestAugment(cipher, block);
    // Whole seconds, as in requestSession; processLocal multiplies them back for the store
    // timeout.
    final int duration = (int) (timeout / 1000);
    final OperationID opid = this.client.createSecureOPID();
    final SecurityScope scope = this.state.getScope();
    final Command command = new Command(opid, 0, 0, duration, scope, true, tepRequestAugment);
    final byte firstByte = (byte) 0x01;

    this.state.setCommandAppFirstByte(firstByte);

    final IoTFuture<Response> f = new IoTFuture<Response>();

    processLocal(command, null)
        .handle(new IoTCallback<Response>() {
          @Override
          public void complete(Response response, IoTException e) {
            if (e != null) {
              if (TEPProcessor.this.logger.isWarnEnabled()) {
                TEPProcessor.this.logger.warn("Augment failed", e);
              }
              f.completeExceptionally(e);
            } else if (response.getOpcode() == Opcodes.TEP_REJECT) {
              TEPReject reject = (TEPReject) response.getApplication();
              f.completeExceptionally(reject.asException());
            } else if (response.getOpcode() == Opcodes.TEP_ACCEPT_CONFIRM_ACK) {
              f.complete(response);
            } else {
              f.completeExceptionally(new IoTException("Invalid response opcode: " + response.getOpcode()));
            }
          }
        });

    return f;
  }

  /**
   * Sends the augment confirm with the current scope. Only a TEP_ACCEPT_CONFIRM_ACK caches both
   * sides' new permissions; a null response completes the future with nothing cached.
   */
  private IoTFuture<Void> confirmAugment(final OperationID opid, final byte[] confirmation,
      final PermissionSet myPermissions, final List<PermissionScope> myScopes,
      final PermissionSet hisPermissions, final List<PermissionScope> hisScopes, final long timeout) {
    final TEPConfirm tepConfirm = new TEPConfirm(this.state.getCipher(), confirmation);
    final Command command = new Command(opid, 0, 1, (int) (timeout / 1000),
        this.state.getScope(), true, tepConfirm);
    final IoTFuture<Void> f = new IoTFuture<Void>();

    processLocal(command, null).handle(new IoTCallback<Response>() {
      @Override
      public void complete(Response response, IoTException e) {
        if (e != null) {
          if (TEPProcessor.this.logger.isWarnEnabled()) {
            TEPProcessor.this.logger.warn("Agument session failed", e);
          }
          f.completeExceptionally(e);
        } else if (response == null) {
          // There was no response, which means that a no-op was treated as the TEPConfirmAck
          f.complete(null);
        } else if (response.getOpcode() == Opcodes.TEP_REJECT) {
          TEPReject reject = (TEPReject) response.getApplication();
          f.completeExceptionally(reject.asException());
        } else if (response.getOpcode() == Opcodes.TEP_ACCEPT_CONFIRM_ACK) {
          // Grants last only until the session already expires. For example, an expiry 600000 ms
          // away gives the new permissions 600000 ms under the current send period.
          long remaining = TEPProcessor.this.state.getSessionExpiration() - System.currentTimeMillis();
          TEPProcessor.this.state.getPermissionCache().grantMy(TEPProcessor.this.state.getSendPeriod(), myPermissions,
              myScopes, remaining);
          TEPProcessor.this.state.getPermissionCache().grantHis(TEPProcessor.this.state.getSendPeriod(), hisPermissions,
              hisScopes, remaining);

          f.complete(null);
        } else {
          f.completeExceptionally(new IoTException("Invalid response opcode: " + response.getOpcode()));
        }
      }
    });

    return f;
  }


  /**
   * Registers the opid before sending, so even an immediate reply finds its entry. The timeout is
   * the command duration in seconds times 1000, so 29 becomes 29000 ms. The runnable is passed to
   * client.send unchanged, and the caller gets the store's future.
   */
  private IoTFuture<Response> processLocal(Command command, Runnable runnable) {
    final IoTFuture<Response> f = this.localOperationStore.add(command.getOpid(), command.getDuration() * 1000);
    this.client.send(command, runnable);
    return f;
  }

  /**
   * Marks the send side final in the security mode and in State; after this requestSession uses
   * secure opids.
   */
  private void sendStateFinalized() {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("sendStateFinalized()");
    }
    this.state.getSecurityMode().sendStateFinalized();
    this.state.setTEPSendStateFinalized(true);
  }

  /**
   * Runs only after the responder's confirmation matches, and before the session confirm is sent.
   */
  private void receiveStateFinalized() {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("receiveStateFinalized()");
    }
    this.state.getSecurityMode().receiveStateFinalized();
    this.state.setTEPReceiveStateFinalized(true);
  }

  /**
   * The client only initiates, so a peer's session request is fatal and recv terminates the
   * connection.
   */
  private void requestSessionRecv(Packet packet) throws Exception {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("requestSessionRecv(packet={})", packet);
    }
    throw new FatalReceiveException("Received TEP request session when client must always be the initiator");
  }

  /**
   * Peer augment requests are refused with DropReceiveException rather than FatalReceiveException.
   */
  private void requestAugmentRecv(Packet packet) throws Exception {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("requestAugmentRecv(packet={})", packet);
    }
    throw new DropReceiveException("Received TEP augment session (not supported)");
  }

  /**
   * Reached only when the accept's opid matched no pending operation, because recv hands matching
   * responses to the store before dispatching; treated as fatal.
   */
  private void acceptSessionRecv(Packet packet) throws Exception {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("acceptSessionRecv(packet={})", packet);
    }
    throw new FatalReceiveException("Received TEP accept session without known command");
  }

  /**
   * Same rule as an unmatched session accept.
   */
  private void acceptAugmentRecv(Packet packet) throws Exception {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("acceptAugmentRecv(packet={})", packet);
    }
    throw new FatalReceiveException("Received TEP accept augment without known command");
  }

  /**
   * A confirm is only ever sent by this client, so receiving one is fatal.
   */
  private void confirmRecv(Packet packet) throws Exception {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("confirmRecv(packet={})", packet);
    }
    throw new FatalReceiveException("Received TEP confirm without known command");
  }

  /**
   * Reached only for an ack whose opid matched no pending operation.
   */
  private void confirmAckRecv(Packet packet) throws Exception {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("confirmAckRecv(packet={})", packet);
    }
    throw new FatalReceiveException("Received TEP confirm ack without known command");
  }

  /**
   * Moves the expiry to at most now plus the rekey threshold and never later. With minute units,
   * an expiry 20 minutes away becomes 5 minutes away, and one 2 minutes away is left as it is.
   */
  private void sessionEndingRecv(Packet packet) throws Exception {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("sessionEndingRecv(packet={})", packet);
    }
    final long latest = System.currentTimeMillis() + getRekeyThreshold();
    final long expiration = this.state.getSessionExpiration();

    if (expiration > latest) {
      this.state.setSessionExpiration(latest);
    }
  }

  /**
   * The peer ending the session ends the whole connection through endSession.
   */
  private void endSessionRecv(Packet packet) throws Exception {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("endSessionRecv(packet={})", packet);
    }
    endSession();
  }

  /**
   * No session is torn down separately; terminating the connection with
   * ConnectionTerminatedException is the whole effect.
   */
  void endSession() {
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("Ending session");
    }
    this.client.terminateConnection(new ConnectionTerminatedException("Session ended"));
  }

  /**
   * Pairs the permission at index i with scope i and adds it once for each permission group ID in
   * that scope. For example, permissions [A, B] with scopes {1, 2} and {3} give A→1, A→2 and B→3.
   * A scope with no IDs adds nothing for its permission, and lists of unequal size throw
   * IllegalStateException.
   */
  private static PermissionMap toMap(PermissionSet permissions, List<PermissionScope> scopes) {
    if (permissions.size() != scopes.size()) {
      throw new IllegalStateException("Permission length and scopes length must be equal");
    }

    PermissionMap.Builder builder = new PermissionMap.Builder();

    for (int i = 0; i < permissions.size(); i++) {
      Permission permission = permissions.get(i);
      PermissionScope scope = scopes.get(i);

      for (int pgid : scope.getPgids()) {
        builder.addPermission(permission, pgid);
      }
    }

    return builder.build();
  }
}
