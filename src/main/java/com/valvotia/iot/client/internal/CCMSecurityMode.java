/*
 * Seals outgoing protocol stacks and unseals incoming ones with CCM under rotating session keys,
 * and decides from negotiation attributes whether and how such a mode is built. create picks the
 * cipher algorithm and strength. The instance's SessionKeyStore keeps keys by a period from 0 to
 * 7. seal and unseal each look up the current send or receive key and use its datagram counter to
 * build the nonce. A key must be installed with setNextSessionKey and then activated with
 * sendStateFinalized or receiveStateFinalized before seal or unseal can find it.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.security.cipher.BlockCipher;
import com.valvotia.dof.core.security.cipher.BlockCipherFactory;
import com.valvotia.dof.core.security.cipher.CCMCipher;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.TransportType;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.ccm.CCMFlagsFormatPDU;
import com.valvotia.dof.protocol.ccm.CCMModeNonceFormatPDU;
import com.valvotia.dof.protocol.ccm.CCMModeOfOperationAttributePDU;
import com.valvotia.dof.protocol.ccm.CCMModeOfOperationAttributePDU.EncryptionRequirement;
import com.valvotia.dof.protocol.dnp.DNPv1HeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2CommandHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2ResponseHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2SecurityHeaderPDU;
import com.valvotia.dof.protocol.dpp.GeneralDPPHeaderPDU;
import com.valvotia.dof.protocol.dpp.SecurityModeOfOperationHeaderFieldsPDU;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dps.EncryptedDOFProtocolStackPDU;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.CipherStrength;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CCMSecurityMode implements SecurityMode {
    private static final Logger logger = LoggerFactory.getLogger(CCMSecurityMode.class.getSimpleName());
    private final State state;
    private final CipherAlgorithm algorithm;
    private final CipherStrength strength;
    /**
     * True only for ENCRYPTION_REQUIRED; any other requirement gives authenticate-only sealing,
     * where the application bytes go into the associated data instead of the plaintext.
     */
    private final boolean isEncrypt;
    /**
     * Taken from the negotiated minimum, while the maximum is only logged; it sizes every
     * CCMCipher the store builds and is the tag length unseal strips in authenticate-only mode.
     */
    private final int macLength;
    private final SessionKeyStore sessionKeyStore;

    public CCMSecurityMode(State state, CipherAlgorithm algorithm, CipherStrength strength,  EncryptionRequirement encryptionRequirement, int minimumMacLength, int maximumMacLength) {
        this.state = state;
        this.algorithm = algorithm;
        this.strength = strength;
        this.isEncrypt = encryptionRequirement == EncryptionRequirement.ENCRYPTION_REQUIRED;
        this.macLength = minimumMacLength;
        this.sessionKeyStore = new SessionKeyStore(macLength);
        
        if (logger.isTraceEnabled()) {
            logger.trace("CCMSecurityMode initalized with algorithm={} strength={} encryptionRequirement={} minMacLength={} maxMacLength={}", algorithm, strength, encryptionRequirement, minimumMacLength, maximumMacLength);
        }
    }
    
    @Override
    public byte getReceivePeriod() {
        return sessionKeyStore.getReceivePeriod();
    }

    @Override
    public byte getSendPeriod() {
        return sessionKeyStore.getSendPeriod();
    }
    
    @Override
    public byte setNextSessionKey(byte[] sessionKey) {
        // Each call builds a new cipher from the raw key and the store puts it at the next period,
        // so a ninth call returns to the first call's period and replaces that key.
        final BlockCipher cipher = BlockCipher.create(algorithm, strength, sessionKey);
        final byte period = sessionKeyStore.setNext(cipher);
        if (logger.isTraceEnabled()) {
            logger.trace("Next cipher set at period={}", period);
        }
        return period;
    }
    
    @Override
    public byte sendStateFinalized() {
        // Switches sending to the most recently installed key; datagrams sealed after this carry
        // its period and use its own counter, starting from 1.
        final byte period = sessionKeyStore.sendStateFinalized();        
        if (logger.isTraceEnabled()) {
            logger.trace("Send state finalized. Send period set to {}", period);
        }
        
        return period;
    }

    @Override
    public byte receiveStateFinalized() {
        // From here on unseal accepts only packets that carry this period; keys at other periods
        // stay stored but are dropped on arrival.
        final byte period = sessionKeyStore.receiveStateFinalized();
        if (logger.isTraceEnabled()) {
            logger.trace("Receive state finalized. Receive period set to {}", period);
        }
        
        return period;
    }
    
    @Override
    public EncryptedDOFProtocolStackPDU seal(final DOFProtocolStackPDU pdu) {
        if (logger.isTraceEnabled()) {
            logger.trace("Sealing {}", pdu);
        }
        // Null until a key has been installed and the send state finalized, so seal needs both
        // calls to have happened first.
        final SessionKey key = sessionKeyStore.getSend();
        final CCMCipher cipher = key.getCipher();
        // Incremented before use, so the first datagram sealed under a key carries number 1, and
        // each key counts on its own.
        final int datagramNumber = key.incrementAndGetSendDatagramNumber();
        // Only the first flag and the key period are set and the other fields stay null; putFlags
        // builds a new header instead of changing the one inside pdu.
        final CCMFlagsFormatPDU flags = new CCMFlagsFormatPDU(true, key.getPeriod(), null, null, null, null, null);
        final GeneralDPPHeaderPDU dppHeader = putFlags(pdu.getDPPHeader(), flags);
        // The first two nonce fields are 0 here and 1 in unseal, whose trace labels them
        // nodeIdentifier and slot, so seal and unseal never build the same nonce from the same
        // datagram number.
        final CCMModeNonceFormatPDU nonce = new CCMModeNonceFormatPDU(0, 0, datagramNumber);
        final byte[] N = nonce.toBytes();
        final byte[] A;
        final byte[] P;
        // With encryption the header is authenticated and the application bytes encrypted; without
        // it both are authenticated as associated data and the plaintext input is empty.
        if (isEncrypt) {
            A = dppHeader.toBytes();
            P = pdu.getAPP().toBytes();
        } else {
            A = Cryptography.concat(dppHeader.toBytes(), pdu.getAPP().toBytes());
            P = new byte[0];
        }
        
        int length = 0;
        CompressedUnsigned24BitPDU senderPort = null;
        CompressedUnsigned24BitPDU receiverPort = null;
        
        // Ports of a DNPv1 header are carried over unchanged and their encoded sizes count toward
        // the new length field; any other DNP header type adds no ports.
        if (pdu.getDNPHeader() != null && pdu.getDNPHeader() instanceof DNPv1HeaderPDU) {
            final DNPv1HeaderPDU tempHeader = (DNPv1HeaderPDU) pdu.getDNPHeader();
            if (tempHeader.getSenderPort() != null) {
                senderPort = tempHeader.getSenderPort();
                length += senderPort.toBytes().length;
            }
            if (tempHeader.getReceiverPort() != null) {
                receiverPort = tempHeader.getReceiverPort();
                length += receiverPort.toBytes().length;
            }
        }
        
        // In authenticate-only mode the output is the clear application bytes followed by the
        // cipher's result over an empty plaintext.
        final byte[] C = isEncrypt ? cipher.generateEncrypt(N, A, P) : Cryptography.concat(pdu.getAPP().toBytes(), cipher.generateEncrypt(N, A, P));
        // The length covers the flagged DPP header, the port bytes and C; for example a 6-byte
        // header, two 1-byte ports and 40 bytes of C give 48.
        final DNPv1HeaderPDU dnpHeader = new DNPv1HeaderPDU(dppHeader.toBytes().length + length + C.length, senderPort, receiverPort);
        
        return new EncryptedDOFProtocolStackPDU(dnpHeader, dppHeader, C);
    }
    
    @Override
    public DOFProtocolStackPDU unseal(final EncryptedDOFProtocolStackPDU pdu) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Unsealing {}", pdu);
        }
        // getFlags throws IllegalStateException for non-DPPv2 headers or non-CCM header fields,
        // and that escapes unseal as it is, not as a drop.
        final CCMFlagsFormatPDU flags = getFlags(pdu.getDPPHeader());
        
        // No security header at all means the peer sent cleartext, which this mode refuses.
        if (flags == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Unsecure packet received on secure streaming connection.");
            }
            throw new DropReceiveException("Unsecure packet received on secure streaming connection");
        }
        
        final byte period = flags.getPeriod();
        final SessionKey sessionKey = sessionKeyStore.get(period);
        
        // A period with no stored key and a stored but no longer current period are both dropped;
        // only the period finalized for receiving passes.
        if (sessionKey == null) {
            throw new DropReceiveException("No session key found for period " + period);
        } else if (period != sessionKeyStore.getReceive().getPeriod()) {
            throw new DropReceiveException("Received packet with expired period " + period);
        }
        
        final CCMCipher cipher = sessionKey.getCipher();
        
        final int datagramNumber;
        
        // An explicit datagram number must exceed the last one accepted: with last 5, a packet
        // numbered 5 is dropped while 7 is accepted and moves the counter to 7, so 6 is refused
        // afterwards. The counter moves here, before the tag is checked.
        if (flags.getDatagramNumber() != null) {
            datagramNumber = flags.getDatagramNumber().getValue();
            if (datagramNumber <= sessionKey.getReceiveDatagramNumber()) {
                throw new DropReceiveException("Received packet with stale datagram number " + datagramNumber);
            }
            sessionKey.setReceiveDatagramNumber(datagramNumber);
        } else {
            // Without an explicit number the next in sequence is assumed: with last 5 this packet
            // is taken as 6.
            sessionKey.incrementReceiveDatagramNumber();
            datagramNumber = sessionKey.getReceiveDatagramNumber();
        }
        
        if (logger.isTraceEnabled()) {
            logger.trace("Unsealing. period={} nodeIdentifier={} slot={} datagramNumber={}", period, 1, 0, datagramNumber);
        }
        
        final CCMModeNonceFormatPDU nonce = new CCMModeNonceFormatPDU(1, 0, datagramNumber);
        final byte[] N = nonce.toBytes();
        final byte[] A;
        if (isEncrypt) {
            A = pdu.getDPPHeader().toBytes();
        } else {
            final byte[] encryptedData = pdu.getEncryptedData();
            // In authenticate-only mode the clear application bytes are all but the trailing tag:
            // 20 bytes of data with an 8-byte tag give 12 bytes of application data for the
            // associated data.
            final byte[] appData = Arrays.copyOf(encryptedData, encryptedData.length - macLength);
            A = Cryptography.concat(pdu.getDPPHeader().toBytes(), appData);
        }
        final byte[] C = pdu.getEncryptedData();
        
        try {
            // Any failure from here on, including a failed tag check or a parse error, becomes a
            // FatalReceiveException, while the earlier checks throw DropReceiveException outside
            // this block.
            final byte[] P = cipher.decryptVerify(N, A, C);
            
            // Buffer sized with extra room for the headers written ahead of the plaintext.
            final int length = P.length + 1024;
            final byte[] fullPacket = new PacketWriter(length)
                    .putPDU(pdu.getDNPHeader())
                    .putPDU(pdu.getDPPHeader())
                    .putBytes(P)
                    .getBytes();
            
            // The rebuilt bytes are the received DNP and DPP headers followed by the recovered
            // application bytes, parsed as a secure stack PDU whose command first app byte comes
            // from the shared state.
            return new PacketReader(fullPacket).nextPDU(DOFProtocolStackPDU.class, new PDUContext()
                    .withTransportType(TransportType.LOSSLESS)
                    .withSecurityModeAppid(Appids.CCMv1)
                    .withSecure(true)
                    .withCommandFirstAppByte(state.getCommandAppFirstByte()));
        } catch (Exception e) {
            throw new FatalReceiveException("Failed to unseal: " + e.getMessage(), e);
        }
    }

    /**
     * Accepts a request only when both attributes are CCM, the encryption requirements do not pair
     * required with authenticate-only in either order, every requested strength is in the
     * negotiated list, and the requested TMIN to TMAX range lies within the negotiated one. For
     * example, negotiated 8 to 16 accepts requested 12 to 16 but rejects 4 to 16.
     */
    public static boolean isAllowed(final SecurityModeOfOperationNegotiationPDU negotiated, final SecurityModeOfOperationNegotiationPDU requested) {
        boolean b = false;
        if (negotiated.getAttributeCode() == CCMModeOfOperationAttributePDU.ATTRIBUTE_CODE && requested.getAttributeCode() == CCMModeOfOperationAttributePDU.ATTRIBUTE_CODE) {
            final CCMModeOfOperationAttributePDU ccmNegotiated = (CCMModeOfOperationAttributePDU) negotiated;
            final CCMModeOfOperationAttributePDU ccmRequested = (CCMModeOfOperationAttributePDU) requested;
            if (!((ccmNegotiated.getEncryptionRequirement() == EncryptionRequirement.ENCRYPTION_REQUIRED) && (ccmRequested.getEncryptionRequirement() == EncryptionRequirement.AUTHENTICATE_ONLY))) {
                if (!((ccmNegotiated.getEncryptionRequirement() == EncryptionRequirement.AUTHENTICATE_ONLY) && (ccmRequested.getEncryptionRequirement() == EncryptionRequirement.ENCRYPTION_REQUIRED))) {
                    if (ccmNegotiated.getStrengthIDList().containsAll(ccmRequested.getStrengthIDList())) {
                        if (ccmNegotiated.getTMIN() <= ccmRequested.getTMIN()) {
                            if (ccmNegotiated.getTMAX() >= ccmRequested.getTMAX()) {
                                b = true;
                            }
                        }
                    }
                }
            }

        }
        return b;
    }

    /**
     * Expects a CCM attribute; the cast throws ClassCastException for any other kind.
     */
    public static boolean isEncryptRequired(final SecurityModeOfOperationNegotiationPDU requested) {
        final CCMModeOfOperationAttributePDU ccmRequested = (CCMModeOfOperationAttributePDU) requested;
        return ccmRequested.getEncryptionRequirement() == EncryptionRequirement.ENCRYPTION_REQUIRED;
    }
    
    /**
     * Unknown appids fail in getAlgorithm with IllegalArgumentException; an unsupported algorithm,
     * or a strength list with no supported entry, including an empty list, fails with MODE_ERROR.
     */
    public static CCMSecurityMode create(final State state, final SecurityModeOfOperationNegotiationPDU modeNegotiation) throws AuthenticationException {
        final CCMModeOfOperationAttributePDU ccmModeNegotiation = (CCMModeOfOperationAttributePDU) modeNegotiation;
        final CipherAlgorithm algorithm = getAlgorithm(ccmModeNegotiation.getAppid());
        final BlockCipherFactory cipherFactory = BlockCipher.getFactory(algorithm);

        if (!cipherFactory.isSupported()) {
            throw new AuthenticationException(AuthenticationException.MODE_ERROR);
        }
        
        CipherStrength strength = null;
        
        // The first supported strength in the list's own order wins, so that order sets the
        // preference.
        for (final byte id : ccmModeNegotiation.getStrengthIDList()) {
            final CipherStrength s = CipherStrength.getCipherStrength(id);
            if (cipherFactory.isSupported(s)) {
                strength = s;
                break;
            }
        }
        if (strength == null) {
            throw new AuthenticationException(AuthenticationException.MODE_ERROR);
        }
        return new CCMSecurityMode(state, algorithm, strength, ccmModeNegotiation.getEncryptionRequirement(), ccmModeNegotiation.getTMIN(), ccmModeNegotiation.getTMAX());
    }
    
    /**
     * Maps each of the three CCM appids to its block cipher; any other appid throws instead of
     * returning null.
     */
    public static CipherAlgorithm getAlgorithm(final int appid) {
        final CipherAlgorithm algorithm;
        
        switch (appid) {
        case Appids.CCMv1:
            algorithm = CipherAlgorithm.AES;
            break;
        case Appids.CCMv1_TWOFISH_SHA:
            algorithm = CipherAlgorithm.TWOFISH;
            break;
        case Appids.CCMv1_SMS4_SHA:
            algorithm = CipherAlgorithm.SMS4;
            break;
        default:
            throw new IllegalArgumentException("Unrecognized CCM appid: " + appid);
        }
        return algorithm;
    }
    
    /**
     * Returns null when the DPPv2 header has no security header, which unseal treats as an
     * insecure packet; other header types, or security fields that are not CCM flags, throw
     * IllegalStateException.
     */
    public static CCMFlagsFormatPDU getFlags(final GeneralDPPHeaderPDU dppHeader) {
        final DPPv2SecurityHeaderPDU securityHeader;
        if (dppHeader instanceof DPPv2CommandHeaderPDU) {
            final DPPv2CommandHeaderPDU commandHeader = (DPPv2CommandHeaderPDU) dppHeader;
            securityHeader = commandHeader.getSecurityHeader();
        } else if (dppHeader instanceof DPPv2ResponseHeaderPDU) {
            final DPPv2ResponseHeaderPDU responseHeader = (DPPv2ResponseHeaderPDU) dppHeader;
            securityHeader = responseHeader.getSecurityHeader();
        } else {
            throw new IllegalStateException("Only DPPv2 headers are supported");
        }
        final CCMFlagsFormatPDU flags;
        if (securityHeader == null) {
            flags = null;
        } else {
            final SecurityModeOfOperationHeaderFieldsPDU headerFields = securityHeader.getSecurityModeOfOperationHeaderFields();
            if (!(headerFields instanceof CCMFlagsFormatPDU)) {
                throw new IllegalStateException("Invalid CCM header fields");
            }
            flags = (CCMFlagsFormatPDU) headerFields;
        }
        return flags;
    }

    /**
     * Builds a new header that copies every field of the original and swaps only the mode fields
     * in its security header. A header without a security header is rejected, since the flags have
     * nowhere to go.
     */
    public static GeneralDPPHeaderPDU putFlags(GeneralDPPHeaderPDU dppHeader, CCMFlagsFormatPDU flags) {
        final GeneralDPPHeaderPDU pdu;
        if (dppHeader instanceof DPPv2CommandHeaderPDU) {
            final DPPv2CommandHeaderPDU commandHeader = (DPPv2CommandHeaderPDU) dppHeader;
            final DPPv2SecurityHeaderPDU securityHeader = commandHeader.getSecurityHeader();
            if (securityHeader == null) {
                throw new IllegalArgumentException("No security header.");
            }
            final DPPv2SecurityHeaderPDU flaggedSecurityHeader = new DPPv2SecurityHeaderPDU(securityHeader.isASAssigned(), securityHeader.getSecurityStateIdentifier(), securityHeader.getRemoteDomainIdentifier(), securityHeader.getRemoteOperationSecurityScope(), securityHeader.getOperationSecurityScope(), flags);
            pdu = new DPPv2CommandHeaderPDU(commandHeader.getSid(), commandHeader.isImplicitSid(), commandHeader.getOpcnt(), commandHeader.getSequence(), commandHeader.getRetry(), commandHeader.getDuration(), flaggedSecurityHeader, commandHeader.isCompleteOnFinal());
        } else if (dppHeader instanceof DPPv2ResponseHeaderPDU) {
            final DPPv2ResponseHeaderPDU responseHeader = (DPPv2ResponseHeaderPDU) dppHeader;
            final DPPv2SecurityHeaderPDU securityHeader = responseHeader.getSecurityHeader();
            if (securityHeader == null) {
                throw new IllegalArgumentException("No security header.");
            }
            final DPPv2SecurityHeaderPDU flaggedSecurityHeader = new DPPv2SecurityHeaderPDU(securityHeader.isASAssigned(), securityHeader.getSecurityStateIdentifier(), securityHeader.getRemoteDomainIdentifier(), securityHeader.getRemoteOperationSecurityScope(), securityHeader.getOperationSecurityScope(), flags);
            pdu = new DPPv2ResponseHeaderPDU(responseHeader.isIntermediate(), responseHeader.getSid(), responseHeader.isImplicitSid(), responseHeader.getOpcnt(), flaggedSecurityHeader);
        } else {
            throw new IllegalStateException("Invalid DPP header");
        }
        return pdu;
    }
    
    /**
     * All three period cursors start at MAX_PERIOD with an empty map, so the first setNext stores
     * at period 0, and the send or receive key lookups return null until a finalize call moves
     * that cursor onto a stored period.
     */
    private static class SessionKeyStore {
        private static final Logger logger = LoggerFactory.getLogger(SessionKeyStore.class.getSimpleName());
        /**
         * A key stays here until a later setNext wraps round to the same period and replaces it.
         */
        private final ConcurrentMap<Byte, SessionKey> periods = Maps.newConcurrentMap();
        private final Period sendPeriod = new Period(Period.MAX_PERIOD);
        private final Period receivePeriod = new Period(Period.MAX_PERIOD);
        private final Period nextPeriod = new Period(Period.MAX_PERIOD);
        private final int macSize;
        
        public SessionKeyStore(final int macSize) {
            this.macSize = macSize;
        }
        
        public SessionKey getSend() {
            return periods.get(sendPeriod.get());
        }
        
        public SessionKey getReceive() {
            return periods.get(receivePeriod.get());
        }
        
        public SessionKey get(final byte period) {
            return periods.get(period);
        }
        
        public byte getNextPeriod() {
            return nextPeriod.get();
        }
        
        public byte getSendPeriod() {
            return sendPeriod.get();
        }
        
        public byte getReceivePeriod() {
            return receivePeriod.get();
        }
        
        public byte setNext(final BlockCipher cipher) {
            // Advance first, then store: from the initial 7 the first key lands at 0 and the next
            // at 1.
            nextPeriod.increment();
            final byte period = nextPeriod.get();
            final SessionKey sessionKey = new SessionKey(period, new CCMCipher(cipher, macSize));
            periods.put(period, sessionKey);
            return period;
        }
        
        public byte sendStateFinalized() {
            // Finalizing again without a new key keeps the same period; that case is only traced.
            if (sendPeriod.get() == nextPeriod.get() && logger.isTraceEnabled()) {
                logger.trace("Send state finalized when nextPeriod == sendPeriod");
            }
            
            sendPeriod.set(nextPeriod.get());
            
            return sendPeriod.get();
        }
        
        public byte receiveStateFinalized() {
            if (receivePeriod.get() == nextPeriod.get() && logger.isTraceEnabled()) {
                logger.trace("Receive state finalized when nextPeriod == sendPeriod");
            }
            
            receivePeriod.set(nextPeriod.get());
            
            return receivePeriod.get();
        }
        
        /**
         * Treats period 7 as -1 and compares it with one below the receive period: with receive
         * period 3, period 1 counts as expired and period 2 does not; with receive period 0,
         * period 7 is not expired.
         */
        public boolean isLossyExpired(final byte period) {
            final byte p0;
            if (period == Period.MAX_PERIOD) {
                p0 = -1;
            } else {
                p0 = period;
            }
            final byte p1 = (byte) (receivePeriod.get() - 1);
            return p0 < p1;
        }
        
        /**
         * Atomic counter that cycles through 0 to MAX_PERIOD.
         */
        public static class Period {
            public static final int MAX_PERIOD = 7;
            private final AtomicInteger value = new AtomicInteger(0);

            public Period(final int value) {
                if (value > MAX_PERIOD) {
                    throw new IllegalArgumentException("value > MAX_PERIOD");
                }
                this.value.set(value);
            }
            
            public void set(final byte period) {
                value.set(period);
            }
            
            public byte get() {
                return (byte) value.get();
            }
            
            public void increment() {
                // Wraps by first turning 7 into -1, so the increment yields 0; 3 becomes 4 and 7
                // becomes 0.
                value.compareAndSet(MAX_PERIOD, -1);
                value.incrementAndGet();
            }
        }
    }
    
    /**
     * Send and receive counters both start at 0 for each new key, so datagram numbering restarts
     * whenever a new period takes over.
     */
    private static class SessionKey {
        private final AtomicInteger recvDatagramNumber = new AtomicInteger(0);
        private final AtomicInteger sendDatagramNumber = new AtomicInteger(0);
        private final byte period;
        private final CCMCipher cipher;
        
        public SessionKey(final byte period, final CCMCipher cipher) {
            this.period = period;
            this.cipher = cipher;
        }
        
        public byte getPeriod() {
            return period;
        }
        
        public CCMCipher getCipher() {
            return cipher;
        }
        
        public int getReceiveDatagramNumber() {
            return recvDatagramNumber.get();
        }
        
        public void incrementReceiveDatagramNumber() {
            recvDatagramNumber.incrementAndGet();
        }
        
        /**
         * Overwrites rather than raises, so unseal compares the new value with the current one
         * before calling this.
         */
        public void setReceiveDatagramNumber(final int receiveDatagramNumber) {
            recvDatagramNumber.set(receiveDatagramNumber);
        }
        
        public int incrementAndGetSendDatagramNumber() {
            return sendDatagramNumber.incrementAndGet();
        }
    }
}
