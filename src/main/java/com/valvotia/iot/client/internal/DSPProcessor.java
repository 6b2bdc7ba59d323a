/*
 * Drives DSP option negotiation for a client connection through Negotiator. beginNegotiation arms
 * a 10-second timeout, stores the result callback and passes the stage from Negotiator.init to
 * processNegotiationStage; each later negotiation packet goes through Negotiator.advance and then
 * processNegotiationStage again. That method saves the new state in the shared State, sends the
 * stage's commands and responses, and on entry into an app-allowed stage calls
 * negotiationComplete. negotiationComplete picks the TEP and CCM appids, checks that their ciphers
 * agree and stores the cipher, appids and security mode. The callback is removed atomically before
 * it is completed, so it completes at most once.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.AsyncCallback;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.negotiation.AVPList;
import com.valvotia.dof.core.negotiation.LosslessNegotiationConfig;
import com.valvotia.dof.core.negotiation.NegotiationStage;
import com.valvotia.dof.core.negotiation.NegotiationState;
import com.valvotia.dof.core.negotiation.Negotiator;
import com.valvotia.dof.core.packet.Application;
import com.valvotia.dof.core.packet.Command;
import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.packet.Response;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.Families;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;
import com.valvotia.dof.protocol.dsp.DSPStateMachine;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;
import com.valvotia.iot.client.ConnectionState;
import com.valvotia.iot.client.exception.NegotiationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DSPProcessor implements ApplicationProcessor {
	private static final int NEGOTIATION_TIMEOUT = 10_000;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final LosslessNegotiationConfig negotiationConfig;

	private final State state;
	private final Client client;

	/**
	 * Holds the waiting caller until a completion path takes it with getAndSet or compareAndSet;
	 * null means nothing is waiting.
	 */
	private final AtomicReference<AsyncCallback<NegotiationResult>> negotiationCallback = new AtomicReference<>();

	DSPProcessor(LosslessNegotiationConfig negotiationConfig, State state, Client client) {
		this.negotiationConfig = negotiationConfig;
		this.state = state;
		this.client = client;
	}

	/**
	 * Receive and process a DSP packet. Negotiation opcodes (1 to 5) are processed,
	 * any other opcode is logged as not implemented.
	 *
	 * @param packet {@link Packet}
	 */
	@Override
	public void recv(Packet packet) {
		if (logger.isTraceEnabled()) {
			logger.trace("recv({})", packet);
		}

		try {
			if (packet.getOpcode() == Opcodes.DSP_CONFIGURATION_REQUEST ||
					packet.getOpcode() == Opcodes.DSP_CONFIGURATION_ACKNOWLEDGE ||
					packet.getOpcode() == Opcodes.DSP_CONFIGURATION_NEGATIVE_ACKNOWLEDGE ||
					packet.getOpcode() == Opcodes.DSP_CONFIGURATION_REJECT ||
					packet.getOpcode() == Opcodes.DSP_TERMINATE)
			{
				recvNegotiationPacket(packet);
			} else {
				if (logger.isErrorEnabled()) {
					logger.error("Not implemented: {}", packet.getOpcode());
				}
			}
		} catch(Exception e) {
			// Exceptions, including FatalReceiveException for a missing negotiation state, are
			// logged and swallowed here; the stack trace is logged only when trace logging is on,
			// otherwise just the exception text.
			if (logger.isTraceEnabled()) {
				logger.error("Failed to process DSP packet", e);
			} else if (logger.isErrorEnabled()) {
				logger.error("Failed to process DSP packet {}", e.toString());
			}
		}
	}

	/**
	 * Start the negotiation process with the given callback.
	 * This will use the negotiation config to create a {@link Negotiator} and send the first
	 * negotiation packet to the server.
	 *
	 * @param callback
	 */
	void beginNegotiation(final AsyncCallback<NegotiationResult> callback) {
		client.getScheduledExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				// The callback fails with a timeout only if it is still the registered one, so a
				// negotiation that already completed or failed is left alone.
				if (state.getConnectionState() == ConnectionState.PENDING && !state.isNegotiationComplete()
						&& negotiationCallback.compareAndSet(callback, null)) {
					callback.complete(null, new NegotiationException("Negotiation timeout"));
				}
			}
		}, NEGOTIATION_TIMEOUT, TimeUnit.MILLISECONDS);

		if (logger.isTraceEnabled()) {
			logger.trace("Beginning negotiation with config {}", negotiationConfig);
		}

		negotiationCallback.set(callback);

		NegotiationStage initialStage = Negotiator.init(negotiationConfig, false);
		// The initial stage has no previous state and no operation id, so it only stores state and
		// sends, and can never reach negotiationComplete.
		processNegotiationStage(null, initialStage, null);
	}

	private void negotiationComplete(AVPList send, AVPList recv) {
		if (logger.isTraceEnabled()) {
			logger.trace("negotiationComplete(send={}, recv={})", send, recv);
		}

		// Taking the callback first means a second completion, or one after a timeout, returns
		// silently.
		AsyncCallback<NegotiationResult> ourCallback = negotiationCallback.getAndSet(null);
		if(ourCallback == null) {
			return;
		}

		if (state.isNegotiationComplete()) {
			if (logger.isTraceEnabled()) {
				logger.trace("Negotiation completed multiple times");
			}
			ourCallback.complete(null, new IllegalStateException("Negotiation completed multiple times"));
			return;
		}

		NegotiationState negotiationState = state.getNegotiationState();
		if (negotiationState.getState() != DSPStateMachine.State.OPENED) {
			if (logger.isTraceEnabled()) {
				logger.trace("Bad negotiation state, not ready to complete negotiation");
			}
			ourCallback.complete(null, new NegotiationException("Bad negotiation state, not ready to complete negotiation"));
			return;
		}

		// Zero doubles as the not-yet-seen marker, so each family must yield exactly one nonzero
		// appid: a second entry throws, and none leaves zero and throws below.
		short tep = 0;
		short ccm = 0;

		try {
			// family 0 holds the TEP appids
			for (AttributeValuePairPDU avp : send.getFamily(Families.TEP)) {
				if (tep != 0) {
					throw new NegotiationException("Multiple TEP appids negotiated");
				}
				tep = (short) avp.getAttributeData();
			}

			// family 2 holds the CCM appids
			for (AttributeValuePairPDU avp : send.getFamily(Families.CCM)) {
				if (ccm != 0) {
					throw new NegotiationException("Multiple CCM appids negotiated");
				}
				ccm = (short) avp.getAttributeData();
			}

			if (tep == 0) {
				throw new NegotiationException("TEP must be negotiated");
			} else if (ccm == 0) {
				throw new NegotiationException("CCM must be negotiated");
			}

			// Both helpers throw IllegalStateException for any appid outside their three known
			// values. Example: TEPv1 with CCMv1 gives AES for both and passes; TEPv1 with
			// CCMv1_TWOFISH_SHA gives AES versus TWOFISH and fails.
			CipherAlgorithm tepCipher = getTEPCipher(tep);
			CipherAlgorithm ccmCipher = getCCMCipher(ccm);

			if (tepCipher != ccmCipher) {
				throw new NegotiationException("CCM and TEP must negotiate the same cipher algorithm");
			}

			Set<Short> recvAppids = new HashSet<>();
			SecurityModeOfOperationNegotiationPDU mode = null;
			// Every received pair adds its attribute data to recvAppids; a pair whose attribute
			// code is the CCM family is re-parsed as the security mode, a later one overwriting an
			// earlier.
			for (AttributeValuePairPDU avp : recv) {
				recvAppids.add((short) avp.getAttributeData());

				if (avp.getAttributeCode() == Families.CCM) {
					mode = SecurityModeOfOperationNegotiationPDU.fromBytes(avp.toBytes());
				}
			}

			if (mode == null) {
				throw new NegotiationException("Failed to negotiate security mode");
			}

			Set<Short> sendAppids = new HashSet<>();
			for (AttributeValuePairPDU avp : send) {
				sendAppids.add((short) avp.getAttributeData());
			}

			// State is written only after every check passes, so a rejected result leaves cipher,
			// appids and mode untouched.
			state.setCipher(tepCipher);
			state.setAppids(sendAppids, recvAppids);
			state.setNegotiatedSecurityMode(mode);

			ourCallback.complete(new NegotiationResult(sendAppids, recvAppids), null);
		} catch (NegotiationException e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Bad negotiation result", e);
			}

			ourCallback.complete(null, e);

			// A bad result both fails the caller and tears down the connection.
			client.terminateConnection(e);
		}
	}

	/**
	 * Completion action for the last send of a terminating stage; if the callback was already
	 * taken this does nothing.
	 */
	private void negotiationFailed(IoTException e) {
		AsyncCallback<NegotiationResult> ourCallback = negotiationCallback.getAndSet(null);
		if(ourCallback != null) {
			ourCallback.complete(null, e);
		}
	}

	/**
	 * Receive and process a DSP negotiation packet
	 * 
	 * @param packet {@link Packet}
	 * @throws Exception
	 */
	private void recvNegotiationPacket(Packet packet) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("recvNegotiationPacket({})", packet);
		}

		// State holds a negotiation state only after beginNegotiation has processed the initial
		// stage, so a packet before that is fatal.
		NegotiationState negotiationState = state.getNegotiationState();
		if (negotiationState == null) {
			// Negotiation should be started already
			throw new FatalReceiveException("Unknown negotiation state");
		}

		// The packet's opid is passed on so that responses in the resulting stage answer the right
		// command.
		NegotiationStage stage = Negotiator.advance(negotiationConfig, negotiationState, packet.getApplication());
		processNegotiationStage(negotiationState, stage, packet.getOpid());
	}

	/**
	 * Processes the NegotiationStage that was the result of a packet
	 *
	 * @param previousState negotiation state before this stage, or null for the initial stage
	 * @param stage stage result containing NegotiationState and commands to send
	 * @param commandOpID operation id that responses are sent for
	 */
	private void processNegotiationStage(NegotiationState previousState, NegotiationStage stage, OperationID commandOpID) {
		if (logger.isTraceEnabled()) {
			logger.trace("Negotiation stage advanced: {}", stage);
		}

		// Saved first so that negotiationComplete, called at the end, reads this stage's state and
		// can check that it is OPENED.
		state.setNegotiationState(stage.getState());

		List<Application> toSend = stage.getToSend();
		for (int i = 0; i < toSend.size(); i++) {
			Application app = toSend.get(i);

			if (app.isCommand()) {
				Command command = new Command(null, 0, 0, 0, null, false, (CommandApplication) app);
				// Only the last item of a terminating stage gets a completion action, which fails
				// the callback with "Negotiation failed" when the client runs it; earlier items
				// are sent plainly.
				if (i == toSend.size() - 1 && stage.isTerminate()) {
					client.send(command, new Runnable() {
						@Override
						public void run() {
							negotiationFailed(new NegotiationException("Negotiation failed"));
						}
					});
				} else {
					client.send(command);
				}
			} else {
				Response response = new Response(commandOpID, false, null, (ResponseApplication) app);
				if (i == toSend.size() - 1 && stage.isTerminate()) {
					client.send(response, new Runnable() {
						@Override
						public void run() {
							negotiationFailed(new NegotiationException("Negotiation failed"));
						}
					});
				} else {
					client.send(response);
				}
			}
		}

		// Completion fires on the move into an app-allowed stage: a previous state other than
		// OPENED plus isAllowApps. A stage advanced from OPENED never re-runs it, and neither does
		// the initial stage.
		if (previousState != null && previousState.getState() != DSPStateMachine.State.OPENED && stage.isAllowApps()) {
			negotiationComplete(stage.getSend(), stage.getReceive());
		}
	}

	private static CipherAlgorithm getTEPCipher(int appid) {
		switch (appid) {
			case Appids.TEPv1:
				return CipherAlgorithm.AES;
			case Appids.TEPv1_TWOFISH_SHA:
				return CipherAlgorithm.TWOFISH;
			case Appids.TEPv1_SMS4_SHA:
				return CipherAlgorithm.SMS4;
			default:
				throw new IllegalStateException("Invalid appid: " + appid);
		}
	}

	private static CipherAlgorithm getCCMCipher(int appid) {
		switch (appid) {
			case Appids.CCMv1:
				return CipherAlgorithm.AES;
			case Appids.CCMv1_TWOFISH_SHA:
				return CipherAlgorithm.TWOFISH;
			case Appids.CCMv1_SMS4_SHA:
				return CipherAlgorithm.SMS4;
			default:
				throw new IllegalStateException("Invalid appid: " + appid);
		}
	}
}
