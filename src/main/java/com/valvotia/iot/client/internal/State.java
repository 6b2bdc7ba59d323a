/*
 * Holds the per-connection protocol state: connection state, traffic timestamps, negotiation and
 * finalization flags, cipher, peer source ID, agreed appid sets, security mode, credentials,
 * scope, termination reason and session expiry. Each value sits in its own atomic holder, so a
 * single read or write is atomic, but no two fields change together as one step. It also acts as
 * the packet interpreter's ImplicitSourceData, supplying the current scope and peer source ID.
 * reset puts most fields back to their initial values but leaves credentials, session expiry, the
 * destroyed flag, the permission cache and the listener as they are.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.negotiation.NegotiationState;
import com.valvotia.dof.core.packet.DefaultPacketInterpreter;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;
import com.valvotia.iot.client.ConnectionState;
import com.valvotia.iot.client.internal.storage.DefaultPermissionCache;
import com.valvotia.iot.client.internal.storage.PermissionCache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class State implements DefaultPacketInterpreter.ImplicitSourceData {
    /**
     * Starts as CLOSED and goes back to CLOSED on reset.
     */
    private final AtomicReference<ConnectionState> connectionState;
    /**
     * Wall-clock milliseconds of the last touchReceived or touchSend; 0 after construction or
     * reset.
     */
    private final AtomicLong lastReceived;
    private final AtomicLong lastSend;
    private final AtomicBoolean isDPSNegotiationSent;
    private final AtomicBoolean isDPSNegotiationReceived;
    /**
     * Holds a byte value in an int: the setter widens the byte with its sign, e.g. (byte) -16 is
     * stored as -16, and the getter's cast returns that same byte.
     */
    private final AtomicInteger commandAppFirstByte;
    private final AtomicBoolean isTEPSendStateFinalized;
    private final AtomicBoolean isTEPReceiveStateFinalized;
    private final AtomicReference<CipherAlgorithm> cipher;
    private final AtomicReference<SourceID> peerSourceID;
    private final AtomicReference<NegotiationState> negotiationState;
    /**
     * Null until setAppids is called; isNegotiationComplete tests both appid sets for null.
     */
    private final AtomicReference<Set<Short>> sendAppids;
    private final AtomicReference<Set<Short>> recvAppids;
    private final AtomicReference<SecurityModeOfOperationNegotiationPDU> negotiatedSecurityMode;
    /**
     * Not cleared by reset, so credentials survive a reset.
     */
    private final AtomicReference<ValidatedCredentials> credentials;
    private final AtomicReference<SecurityMode> securityMode;
    /**
     * Non-null exactly when isTerminated is true; setTerminated refuses null, so only reset clears
     * it.
     */
    private final AtomicReference<IoTException> terminateReason;
    private final AtomicReference<SecurityScope> scope;
    /**
     * Not cleared by reset; it keeps whatever value setSessionExpiration was last given.
     */
    private final AtomicLong sessionExpiration;
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /**
     * Created once for each State and kept across reset.
     */
    private final PermissionCache permissionCache = new DefaultPermissionCache();
    private final ConnectionListener listener;

    public State(final ConnectionListener listener) {
        connectionState = new AtomicReference<>(ConnectionState.CLOSED);
        lastReceived = new AtomicLong();
        lastSend = new AtomicLong();
        isDPSNegotiationSent = new AtomicBoolean(false);
        isDPSNegotiationReceived = new AtomicBoolean(false);
        commandAppFirstByte = new AtomicInteger(0);
        isTEPSendStateFinalized = new AtomicBoolean(false);
        isTEPReceiveStateFinalized = new AtomicBoolean(false);
        cipher = new AtomicReference<>();
        peerSourceID = new AtomicReference<>();
        negotiationState = new AtomicReference<>();
        sendAppids = new AtomicReference<>();
        recvAppids = new AtomicReference<>();
        negotiatedSecurityMode = new AtomicReference<>();
        credentials = new AtomicReference<>();
        securityMode = new AtomicReference<>();
        terminateReason = new AtomicReference<>();
        sessionExpiration = new AtomicLong();
        scope = new AtomicReference<>();
        this.listener = listener;
    }

    public PermissionCache getPermissionCache() {
        return permissionCache;
    }

    public void touchReceived() {
        lastReceived.set(System.currentTimeMillis());
    }

    public void touchSend() {
        lastSend.set(System.currentTimeMillis());
    }

    public void setCommandAppFirstByte(byte commandAppFirstByte) {
        this.commandAppFirstByte.set(commandAppFirstByte);
    }

    public byte getCommandAppFirstByte() {
        return (byte) this.commandAppFirstByte.get();
    }

    public void setDPSNegotiationSent(boolean isDPSNegotiationSent) {
        this.isDPSNegotiationSent.set(isDPSNegotiationSent);
    }

    public void assignAlias(Integer alias, Binding binding, int index) {

    }

    public Integer registerAlias(Binding binding, int index) {
        return 0;
    }

    public void setDPSNegotiationReceived(boolean isDPSNegotiationReceived) {
        this.isDPSNegotiationReceived.set(isDPSNegotiationReceived);
    }

    public ConnectionListener getListener() {
        return listener;
    }

    public ConnectionState getConnectionState() {
        return connectionState.get();
    }

    public void setConnectionState(ConnectionState state) {
        connectionState.set(state);
    }

    public SecurityMode getSecurityMode() {
        return securityMode.get();
    }

    public boolean isTEPSendStateFinalized() {
        return isTEPSendStateFinalized.get();
    }

    public boolean isTEPReceiveStateFinalized() {
        return isTEPReceiveStateFinalized.get();
    }

    public void setTEPSendStateFinalized(boolean isTEPSendStateFinalized) {
        this.isTEPSendStateFinalized.set(isTEPSendStateFinalized);
    }

    public void setTEPReceiveStateFinalized(boolean isTEPReceiveStateFinalized) {
        this.isTEPReceiveStateFinalized.set(isTEPReceiveStateFinalized);
    }

    public void setScope(SecurityScope scope) {
        this.scope.set(scope);
    }

    public boolean isDPSNegotiationSent() {
        return isDPSNegotiationSent.get();
    }

    public boolean isDPSNegotiationReceived() {
        return isDPSNegotiationReceived.get();
    }

    /**
     * Looked up from whichever cipher setCipher last stored, so the result changes if the cipher
     * is replaced.
     */
    public int getCCMAppid() {
        return Appids.getCCMAppid(cipher.get());
    }

    @Override
    public SecurityScope getScope() {
        return scope.get();
    }

    @Override
    public SourceID getSourceID() {
        return peerSourceID.get();
    }

    @Override
    public int getMyAlias(Binding binding) {
        return 0;
    }

    @Override
    public int getHisAlias(Binding binding) {
        return 0;
    }

    @Override
    public Binding getMyBinding(int alias) {
        return null;
    }

    @Override
    public Binding getHisBinding(int alias) {
        return null;
    }

    public void setPeerSourceID(SourceID sourceID) {
        peerSourceID.set(sourceID);
    }

    public void setNegotiationState(NegotiationState state) {
        negotiationState.set(state);
    }

    public NegotiationState getNegotiationState() {
        return negotiationState.get();
    }

    /**
     * Returns a fresh copy so callers cannot change the stored set; the HashSet copy constructor
     * throws NullPointerException if setAppids has not been called since construction or reset.
     */
    public Set<Short> getReceiveAppids() {
        return new HashSet<>(recvAppids.get());
    }

    public Set<Short> getSendAppids() {
        return new HashSet<>(sendAppids.get());
    }

    public Short getTEPAppid() {
        return Appids.getTEPAppid(cipher.get());
    }

    /**
     * Copies both sets, so later changes to the caller's sets do not reach this state; the two are
     * stored one after the other, so a concurrent reader may briefly see only the send set, which
     * isNegotiationComplete reports as incomplete.
     */
    public void setAppids(Set<Short> sendAppids, Set<Short> recvAppids) {
        this.sendAppids.set(new HashSet<>(sendAppids));
        this.recvAppids.set(new HashSet<>(recvAppids));
    }

    public boolean isNegotiationComplete() {
        return sendAppids.get() != null && recvAppids.get() != null;
    }

    /**
     * True only once both the send and the receive TEP state are finalized.
     */
    public boolean isFinalized() {
        return isTEPReceiveStateFinalized.get() && isTEPSendStateFinalized.get();
    }

    public boolean isTerminated() {
        return terminateReason.get() != null;
    }

    public DomainID getDomainID() {
        return null;
    }

    public AuthenticationID getPeerIdentity() {
        return null;
    }

    /**
     * Returns 0 when no security mode is set, e.g. after construction or reset.
     */
    public byte getSendPeriod() {
        SecurityMode mode = securityMode.get();
        return mode != null ? mode.getSendPeriod() : 0;
    }

    public byte getReceivePeriod() {
        SecurityMode mode = securityMode.get();
        return mode != null ? mode.getReceivePeriod() : 0;
    }

    /**
     * Null is rejected because a null reason would leave isTerminated reporting false.
     */
    public void setTerminated(IoTException reason) {
        if (reason == null) {
            throw new IllegalArgumentException("reason == null");
        }
        terminateReason.set(reason);
    }

    public IoTException getTerminateReason() {
        return terminateReason.get();
    }

    /**
     * Fields not listed here (credentials, session expiry, destroyed flag, permission cache,
     * listener) keep their values.
     */
    public void reset() {
        connectionState.set(ConnectionState.CLOSED);
        lastReceived.set(0);
        lastSend.set(0);
        isDPSNegotiationSent.set(false);
        isDPSNegotiationReceived.set(false);
        commandAppFirstByte.set(0);
        isTEPSendStateFinalized.set(false);
        isTEPReceiveStateFinalized.set(false);
        cipher.set(null);
        peerSourceID.set(null);
        negotiationState.set(null);
        sendAppids.set(null);
        recvAppids.set(null);
        negotiatedSecurityMode.set(null);
        securityMode.set(null);
        terminateReason.set(null);
        scope.set(null);
    }

    public void setNegotiatedSecurityMode(SecurityModeOfOperationNegotiationPDU negotiatedSecurityMode) {
        this.negotiatedSecurityMode.set(negotiatedSecurityMode);
    }

    public SecurityModeOfOperationNegotiationPDU getNegotiatedSecurityMode() {
        return negotiatedSecurityMode.get();
    }

    public boolean isTEPPendingBeginSession() {
        return false;
    }

    public void setTEPPendingBeginSession(boolean TEPPendingBeginSession) {

    }

    public void setSessionExpiration(long sessionExpiration) {
        this.sessionExpiration.set(sessionExpiration);
    }

    public long getSessionExpiration() {
        return sessionExpiration.get();
    }

    public void setCredentials(ValidatedCredentials credentials) {
        this.credentials.set(credentials);
    }

    public ValidatedCredentials getCredentials() {
        return credentials.get();
    }

    public CipherAlgorithm getCipher() {
        return cipher.get();
    }

    public void setCipher(CipherAlgorithm cipher) {
        this.cipher.set(cipher);
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode.set(securityMode);
    }

    public boolean isDestroyed() {
        return isDestroyed.get();
    }

    public void setDestroyed(boolean destroyed) {
        isDestroyed.set(destroyed);
    }
}
