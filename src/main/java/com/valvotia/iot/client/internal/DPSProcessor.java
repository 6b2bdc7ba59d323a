/*
 * Runs the DPS version handshake: beginNegotiate arms a 10-second timeout, stores the caller's
 * callback and sends a negotiation PDU offering DNPv1 and DPPv2, and recv then accepts one reply
 * carrying exactly that pair. The callback sits in an atomic reference. Each path that completes
 * it (timeout, accepted reply, rejected reply) first takes it out by compare-and-set or
 * get-and-set, so it is completed at most once. Shared State flags record that the PDU was sent
 * and that a reply was received.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.AsyncCallback;
import com.valvotia.dof.protocol.ProtocolVersions;
import com.valvotia.dof.protocol.dps.DPSNegotiationPDU;
import com.valvotia.iot.client.ConnectionState;
import com.valvotia.iot.client.exception.NegotiationException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DPSProcessor {
	private static final int NEGOTIATION_TIMEOUT = 10_000;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final State state;
	private final Client client;

	private final AtomicReference<AsyncCallback<DPSNegotiationPDU>> callback;
	
	public DPSProcessor(State state, Client client) {
		super();
		this.callback = new AtomicReference<>();
		this.state = state;
		this.client = client;
	}

	/**
	 * Start the negotiation process with the given callback.
	 * This will create and send the first DPS negotiation packet and associate
	 * it with the given callback to be complete when negotiation finally finishes.
	 * 
	 * @param callback
	 */
	public void beginNegotiate(final AsyncCallback<DPSNegotiationPDU> callback) {
		client.getScheduledExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				// Fails the callback only while the connection is still pending, negotiation is
				// unfinished and this same callback is still registered; if recv already claimed
				// it, compareAndSet fails and nothing happens.
				if (state.getConnectionState() == ConnectionState.PENDING && !state.isNegotiationComplete()
						&& DPSProcessor.this.callback.compareAndSet(callback, null)) {
					callback.complete(null, new NegotiationException("Negotiation timeout"));
				}
			}
		}, NEGOTIATION_TIMEOUT, TimeUnit.MILLISECONDS);
		
		this.callback.set(callback);

		DPSNegotiationPDU negotiation = new DPSNegotiationPDU(ProtocolVersions.DNPv1, ProtocolVersions.DPPv2);
		state.setDPSNegotiationSent(true);

		client.send(negotiation);
	}

	/**
	 * Received a DPS negotiation packet
	 * 
	 * @param pdu {@link DPSNegotiationPDU}
	 * @throws Exception
	 */
	public void recv(DPSNegotiationPDU pdu) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("processDPSNegotiation({})", pdu);
		}
		
		// A second reply after one was accepted is fatal rather than ignored, because the received
		// flag is set before the callback runs.
		if(state.isDPSNegotiationReceived()) {
			throw new FatalReceiveException("Negotiation packet already accepted but received duplicate");
		}
		
		if(pdu.getDNPVersion() == ProtocolVersions.DNPv1 && pdu.getDPPVersion() == ProtocolVersions.DPPv2) {			
			if (logger.isTraceEnabled()) {
				logger.trace("DSP negotiation complete");
			}
			
			state.setDPSNegotiationReceived(true);

			AsyncCallback<DPSNegotiationPDU> callback = this.callback.getAndSet(null);
			if(callback != null) {
				callback.complete(pdu, null);
			}
		} else {
			if(logger.isWarnEnabled()) {
				logger.warn("DSP negotiation received for unkown versions. DNP={} DPP={}", pdu.getDNPVersion(), pdu.getDPPVersion());
			} 
		
			// The callback is failed before the exception is thrown so the waiter learns of the
			// mismatch even though the throw ends this call.
			AsyncCallback<DPSNegotiationPDU> callback = this.callback.getAndSet(null);
			if(callback != null) {
				callback.complete(null, new NegotiationException("DSP negotiation received for unkown versions. DNP=" + pdu.getDNPVersion() + " DPP=" + pdu.getDPPVersion()));
			}
			
			throw new FatalReceiveException("DSP negotiation received for unkown versions. DNP=" + pdu.getDNPVersion() + " DPP=" + pdu.getDPPVersion());
		}
	}
}
