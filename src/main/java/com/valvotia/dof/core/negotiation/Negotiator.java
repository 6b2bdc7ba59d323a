/*
 * Drives one side of a DSP configuration negotiation. init picks the open event for the server or
 * client role, builds the first request list from the config and returns the opening stage.
 * advance is then called with each received DSP application and the NegotiationState from the
 * previous stage. It first turns the application into a state-machine event while updating the
 * accepted or requested lists, then runs DSPStateMachine.next and converts the transition's
 * actions into outgoing applications, a terminate flag and, once the layer comes up, the final
 * send and receive lists. Every state change goes through NegotiationState's with-methods, which
 * return new instances, so earlier states are never modified.
 */
package com.valvotia.dof.core.negotiation;

import com.valvotia.dof.core.packet.Application;
import com.valvotia.dof.core.packet.dsp.DSPConfigurationAcknowledge;
import com.valvotia.dof.core.packet.dsp.DSPConfigurationNegativeAcknowledge;
import com.valvotia.dof.core.packet.dsp.DSPConfigurationReject;
import com.valvotia.dof.core.packet.dsp.DSPConfigurationRequest;
import com.valvotia.dof.core.packet.dsp.DSPTerminateCommand;
import com.valvotia.dof.core.packet.dsp.DSPTerminateResponse;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.ccm.CCMModeOfOperationAttributePDU;
import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;
import com.valvotia.dof.protocol.dsp.CodeListPDU;
import com.valvotia.dof.protocol.dsp.DSPStateMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The DSP Configuration Lossless Negotiator. */
public class Negotiator {
	public static final boolean IS_PERMISSIVE = true;

	private static final Logger logger = LoggerFactory.getLogger(Negotiator.class);

	/**
	 * Starts a negotiation as either the server or the client side.
	 *
	 * @param config   the config
	 * @param isServer the boolean that is {@code true} if this side of the negotiation is the server, {@code false} if
	 *                 this side is the client.
	 * @return the negotiation stage
	 */
	public static NegotiationStage init(final LosslessNegotiationConfig config, final boolean isServer) {
		// The role selects the open event that is fed to the state machine from the INITIAL state.
		DSPStateMachine.Event event;
		if (isServer) {
			event = DSPStateMachine.Event.OPEN_SERVER;
		} else {
			event = DSPStateMachine.Event.OPEN_CLIENT;
		}

		final DSPStateMachine.State state = DSPStateMachine.State.INITIAL;
		final DSPStateMachine.Transition transition = DSPStateMachine.next(state, event);
		// Passing null lists gives empty send and receive lists, and a requested list copied from
		// the empty receive list; the real request replaces it just below.
		NegotiationState initialState = new NegotiationState(isServer, transition.state, null, null, null);

		// The client is the initiator (isInitiator is the inverse of isServer), so only the
		// client's first request can carry TEP and CCM entries.
		final AVPList req = buildInitialRequest(config, !isServer);
		initialState = initialState.withRequested(req);

		Application app = null;
		// A configuration request is built only when the opening transition includes the SCR
		// action, and the request gets its own copy of the list.
		for (final DSPStateMachine.Action action : transition.getActions()) {
			if (action == DSPStateMachine.Action.SCR) {
				app = new DSPConfigurationRequest(new ArrayList<AttributeValuePairPDU>(req));
			}
		}
		// The opening stage is never terminating, does not allow applications yet and has no send
		// or receive lists.
		return new NegotiationStage(initialState, Arrays.asList(app), false /* isTerminate */, false /* isAllowApps */,
				null /* send */, null /* receive */);
	}

	/**
	 * Advances the negotiation with a received DSP application, producing the next stage and the applications to
	 * send in response.
	 *
	 * @param config the config
	 * @param state  the state
	 * @param dsp    the dsp
	 * @return the negotiation stage
	 */
	public static NegotiationStage advance(final LosslessNegotiationConfig config, NegotiationState state,
			final Application dsp) {
		// Only DSP applications drive the negotiation; anything else is an argument error, not a
		// negotiation event.
		if (dsp == null) {
			throw new IllegalArgumentException("dsp == null");
		}
		// Appid 0 is DSP
		if (dsp.getAppid() != Appids.DSP) {
			throw new IllegalArgumentException("dsp.getAppid() != Appids.DSP");
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Advancing negotiation stage. Config={} State={} DSP={}", config, state, dsp);
		}

		// One event is chosen per call. rejectOrNackToSend is filled only for a configuration
		// request that cannot be fully accepted, and is sent later by the SCN action.
		DSPStateMachine.Event event;
		Application rejectOrNackToSend = null;

		//=============================================================================================
		// STEP ONE: Determine the event, and the reject/nack to send, if any
		//=============================================================================================
		if (dsp.getOpcode() == Opcodes.DSP_CONFIGURATION_REQUEST) {
			if (logger.isTraceEnabled()) {
				logger.trace("REQUEST: {}", dsp);
			}
			// Each requested option is handled one of three ways: a family that may not be
			// received is rejected, a receivable family with an unacceptable value is NAKed with
			// every supported alternative for that family, and anything else is acknowledged.
			final AVPList ackList = new AVPList();
			final Set<Short> ackFamilies = new HashSet<>();
			final List<CodeListPDU> rejectList = new ArrayList<>();
			final AVPList nakList = new AVPList();

			DSPConfigurationRequest request = (DSPConfigurationRequest) dsp;
			for (final AttributeValuePairPDU avp : request.getOptions()) {
				final short family = avp.getAttributeCode();
				if (logger.isTraceEnabled()) {
					logger.trace("Requested: {}", avp);
				}

				if (!config.isFamilyReceiveAllowed(family)) {
					if (logger.isTraceEnabled()) {
						logger.trace("Family {} not allowed. Rejected.", family);
					}
					if (!rejectList.contains(family)) {
						rejectList.add(new CodeListPDU(family, null));
					}
				} else if (!config.isReceiveAllowed(avp)) {
					final List<AttributeValuePairPDU> allowed = config.getSupportedReceiveAVPs(family);
					if (logger.isTraceEnabled()) {
						logger.trace("{} not allowed. Naking with alternates: {}", avp, allowed);
					}
					nakList.addAll(allowed);
				} else {
					ackList.add(avp);
					ackFamilies.add(family);
					if (logger.isTraceEnabled()) {
						logger.trace("{} allowed.", avp);
					}
				}
			}

			// Also treat not receiving a required family as worth a NACK.
			// Family 0 is TEP
			if (state.isServer() && config.getTepDesire() == LosslessNegotiationConfig.Desire.REQUIRED
					&& !ackFamilies.contains((short) 0)) {
				final List<AttributeValuePairPDU> avps = config.getSupportedReceiveAVPs((short) 0);
				nakList.addAll(avps);
				if (logger.isTraceEnabled()) {
					logger.trace("TEP is required but not requested. Naking with suggestions: {}", avps);
				}
			}
			// Family 2 is CCM
			if (state.isServer() && config.getCcmDesire() == LosslessNegotiationConfig.Desire.REQUIRED
					&& !ackFamilies.contains((short) 2)) {
				final List<AttributeValuePairPDU> avps = config.getSupportedReceiveAVPs((short) 2);
				nakList.addAll(avps);
				if (logger.isTraceEnabled()) {
					logger.trace("CCM is required but not requested. Naking with suggestions: {}", avps);
				}
			}
			// Family 3 is TRP
			if (config.getTrpReceiveDesire() == LosslessNegotiationConfig.Desire.REQUIRED
					&& !ackFamilies.contains((short) 3)) {
				// Unlike the TEP and CCM checks above, which run only on the server, this check
				// runs on both sides and uses the TRP receive desire.
				final List<AttributeValuePairPDU> avps = config.getSupportedReceiveAVPs((short) 3);
				nakList.addAll(avps);
				if (logger.isTraceEnabled()) {
					logger.trace("TRP is required but not requested. Naking with suggestions: {}", avps);
				}
			}

			// A reject takes priority over a NAK: when both lists have entries, only the reject is
			// sent and the NAK suggestions are dropped. Both cases produce RCR_MINUS and leave the
			// receive-accepted list unchanged.
			if (!rejectList.isEmpty()) {
				event = DSPStateMachine.Event.RCR_MINUS;
				// Only the first CodeListPDU per family is kept. For example, options 5:a and 5:b
				// from a disallowed family 5 yield a single reject entry for family 5.
				final List<CodeListPDU> pduList = new ArrayList<>();
				final Set<Short> rejectedFamilies = new HashSet<>();
				for (final CodeListPDU pdu : rejectList) {
					if (!rejectedFamilies.contains(pdu.getAttributeCode())) {
						rejectedFamilies.add(pdu.getAttributeCode());
						pduList.add(pdu);
					}
				}
				if (logger.isTraceEnabled()) {
					logger.trace("Rejecting {}", pduList);
				}
				rejectOrNackToSend = new DSPConfigurationReject(pduList);
			} else if (!nakList.isEmpty()) {
				event = DSPStateMachine.Event.RCR_MINUS;
				// Alternatives can come from several options of one family and from the
				// required-family checks, so equal PDUs are kept once, in first-seen order.
				final List<AttributeValuePairPDU> pduList = new ArrayList<>();
				for (final AttributeValuePairPDU avp : nakList) {
					if (!pduList.contains(avp)) {
						pduList.add(avp);
					}
				}
				if (logger.isTraceEnabled()) {
					logger.trace("NAKing {}", pduList);
				}
				rejectOrNackToSend = new DSPConfigurationNegativeAcknowledge(pduList);
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("All requested appids accepted. ReceiveAccepted: {}", ackList);
				}
				// The receive-accepted list is replaced only when the whole request is acceptable;
				// the event then depends on the role.
				state = state.withReceiveAccepted(ackList);
				if (state.isServer()) {
					event = DSPStateMachine.Event.RCR_PLUS_SERVER;
				} else {
					event = DSPStateMachine.Event.RCR_PLUS_CLIENT;
				}
			}
		} else if (dsp.getOpcode() == Opcodes.DSP_CONFIGURATION_ACKNOWLEDGE) {
			if (logger.isTraceEnabled()) {
				logger.trace("ACK: {}", dsp);
			}
			if (state.isServer()) {
				event = DSPStateMachine.Event.RCA_SERVER;
			} else {
				event = DSPStateMachine.Event.RCA_CLIENT;
			}
			//set the send accepted to what was in the out list, since this was ack'd
			final AVPList req = state.getReqList();
			// The peer acknowledged the list last sent, so that list becomes the send-accepted
			// list. Passing null to withRequested makes the constructor reset the requested list
			// to a copy of the receive-accepted list.
			state = state.withSendAccepted(req).withRequested(null);
			if (logger.isTraceEnabled()) {
				logger.trace("Acknowledge received. SendAccepted: {}", req);
			}
		} else if (dsp.getOpcode() == Opcodes.DSP_CONFIGURATION_NEGATIVE_ACKNOWLEDGE) {
			if (logger.isTraceEnabled()) {
				logger.trace("NACK: {}", dsp);
			}
			event = DSPStateMachine.Event.RCN;
			// getReqList returns a copy, so removing families here has no effect on the state
			// until withRequested stores the result.
			AVPList req = state.getReqList();
			AVPList sug = new AVPList();
			for (final AttributeValuePairPDU avp : ((DSPConfigurationNegativeAcknowledge) dsp).getOptions()) {
				final short family = avp.getAttributeCode();
				// Every family named in the NAK is removed before the suggestions are merged, so
				// no earlier value for that family survives. Example: req {3:x, 0:y} with NAK
				// option 3:z leaves {0:y}, and 3:z is added back only if this side may send it.
				req.removeFamily(family);
				sug.add(avp);
			}
			// The initiator flag is the inverse of the server role, the same as in init.
			req = applySuggestions(config, !state.isServer(), req, sug);
			state = state.withRequested(req);
		} else if (dsp.getOpcode() == Opcodes.DSP_CONFIGURATION_REJECT) {
			if (logger.isTraceEnabled()) {
				logger.trace("REJECT: {}", dsp);
			}
			// A reject is handled like a NAK: the named families are removed from the request, and
			// any appids the reject lists are turned into suggestions.
			event = DSPStateMachine.Event.RCN;
			final AVPList req = state.getReqList();
			final AVPList sug = new AVPList();
			for (final CodeListPDU codeList : ((DSPConfigurationReject) dsp).getOptions()) {
				final short family = codeList.getAttributeCode();
				req.removeFamily(family);
				for (final Integer integer : codeList.getAttributeDataList()) {
					final int appid = integer;
					// CCM suggestions need a mode-of-operation PDU, so the default one for the
					// appid is used; other families get a plain pair with no octet string.
					if (family == 2) {
						sug.add(CCMModeOfOperationAttributePDU.getDefault((short) appid));
					} else {
						sug.add(new AttributeValuePairPDU(family, appid, null /* attributeDataOctetString */));
					}
				}
			}
			state = state.withRequested(applySuggestions(config, !state.isServer(), req, sug));
		} else if (dsp.getOpcode() == Opcodes.DSP_TERMINATE) {
			if (logger.isTraceEnabled()) {
				logger.trace("TERM: {}", dsp);
			}
			// A terminate command from the peer and a response to our own terminate map to
			// different events.
			if (dsp.isCommand()) {
				event = DSPStateMachine.Event.RTR;
			} else {
				event = DSPStateMachine.Event.RTA;
			}
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("INVALID: {}", dsp);
			}
			// Any other opcode is fed to the state machine as the RUC event.
			event = DSPStateMachine.Event.RUC;
		}

		//====================================================================================================
		// STEP TWO: Run the state machine and perform the resulting actions
		//====================================================================================================
		if (logger.isTraceEnabled()) {
			logger.trace("DSPStateMachine state={} event={}", state.getState(), event);
		}
		// The transition uses the state as it stands after step one. Its target is held in
		// stateMachineState rather than stored right away, so the SCR branch can still override
		// it.
		final DSPStateMachine.Transition transition = DSPStateMachine.next(state.getState(), event);
		if (logger.isTraceEnabled()) {
			logger.trace("DSPStateMachine transition: {}", transition);
		}

		DSPStateMachine.State stateMachineState = transition.state;

		final List<Application> apps = new ArrayList<>();
		// isAllowApps starts from whether the state before this transition was OPENED; TLU and TLD
		// actions then set it explicitly.
		boolean isAllowApps = state.getState() == DSPStateMachine.State.OPENED;

		AVPList send = null;
		AVPList receive = null;
		boolean isTerminate = false;
		for (final DSPStateMachine.Action action : transition.getActions()) {
			switch (action) {
				case SCR: {
					// The requested list is read again here because step one may have changed it.
					final AVPList req = state.getReqList();
					final AVPList recvAccepted = state.getReceiveAccepted();
					// An OAP (family 1) already accepted for receive is not requested again
					if (!recvAccepted.isEmpty() && recvAccepted.containsFamily((short) 1)) {
						req.removeFamily((short) 1);
					}
					state = state.withRequested(req);

					// If the request breaks a send permission or a required-family rule, a
					// terminate command is sent instead of the request, and the next state is
					// forced to TERM_SENT regardless of the transition.
					if (!isValidReq(config, (!state.isServer()), req, state.getReceiveAccepted())) {
						if (logger.isTraceEnabled()) {
							logger.trace("Request would not be valid: {}", req);
						}
						apps.add(new DSPTerminateCommand());
						stateMachineState = DSPStateMachine.State.TERM_SENT;
					} else {
						if (logger.isTraceEnabled()) {
							logger.trace("Sending request with {}", req);
						}
						final DSPConfigurationRequest request = new DSPConfigurationRequest(
								new ArrayList<AttributeValuePairPDU>(req));
						apps.add(request);
					}
					break;
				}
				case STR: {
					if (logger.isTraceEnabled()) {
						logger.trace("Sending terminate command.");
					}
					apps.add(new DSPTerminateCommand());
					break;
				}
				case STA: {
					if (logger.isTraceEnabled()) {
						logger.trace("Sending terminate response.");
					}
					apps.add(new DSPTerminateResponse());
					break;
				}
				case TLU: {
					if (logger.isTraceEnabled()) {
						logger.trace("The layer is up.");
					}
					isAllowApps = true;

					// These are copies, so merging into them leaves the stored lists untouched.
					// Families 1, 0 and 2 end up in both directions: each list first takes the
					// other's entries, then gives its own back. Example: send {3:x} and receive
					// {0:y} give a send list holding 3:x and 0:y.
					AVPList s = state.getSendAccepted();
					AVPList r = state.getReceiveAccepted();

					// OAP (1), TEP (0) and CCM (2) apply in both directions
					s.addAll(r.getFamily((short) 1));
					r.addAll(s.getFamily((short) 1));
					s.addAll(r.getFamily((short) 0));
					r.addAll(s.getFamily((short) 0));
					s.addAll(r.getFamily((short) 2));
					r.addAll(s.getFamily((short) 2));

					send = s;
					receive = r;
					break;
				}
				case TLD: {
					if (logger.isTraceEnabled()) {
						logger.trace("The layer is down.");
					}
					isAllowApps = false;
					break;
				}
				case SCA: {
					if (logger.isTraceEnabled()) {
						logger.trace("Sending configuration acknowledge.");
					}
					apps.add(new DSPConfigurationAcknowledge());
					break;
				}
				case SCN: {
					if (logger.isTraceEnabled()) {
						logger.trace("Sending reject/nack.");
					}
					// Sends the reject or NAK prepared in step one.
					apps.add(rejectOrNackToSend);
					break;
				}
				default: {
					break;
				}
			}
		}

		// The final state, which the SCR branch may have overridden, is stored only after all
		// actions have run. Reaching INITIAL marks the stage as terminated.
		state = state.withState(stateMachineState);
		if (stateMachineState == DSPStateMachine.State.INITIAL) {
			isTerminate = true;
		}
		return new NegotiationStage(state, apps, isTerminate, isAllowApps, send, receive);
	}

	/**
	 * Applies suggested Application IDs to the REQ list. Suggestions not allowed for sending are skipped; where a
	 * suggestion conflicts with entries already in the REQ list, the preferred one is added.
	 *
	 * @param config
	 *            the configuration associated with the calling NegotiationStage
	 * @param isInitiator
	 *            whether this side is the initiator
	 * @param req
	 *            The current REQ list
	 * @param sg
	 *            The suggested list
	 * @return the updated REQ list
	 */
	private static AVPList applySuggestions(final LosslessNegotiationConfig config, final boolean isInitiator,
			final AVPList req, final AVPList sg) {
		// Suggestions are applied in order, so one added earlier can conflict with a later one and
		// compete with it.
		for (final AttributeValuePairPDU s : sg) {
			if (logger.isTraceEnabled()) {
				logger.trace("Looking at suggested: {}", s);
			}

			// A suggestion this side may not send leaves the request unchanged.
			if (config.isSendAllowed(s)) {
				final AVPList conflicting = req.getConflicting(s);
				if (conflicting.isEmpty()) {
					if (logger.isTraceEnabled()) {
						logger.trace("No conflicting avps for {} in REQ. Adding.", s);
					}
					req.add(s);
				} else {
					if (logger.isTraceEnabled()) {
						logger.trace("Found conflicting avps for {} in REQ: {}", s, conflicting);
					}
					// The suggestion competes with the conflicting entries already in req, and
					// only the winner picked by getPreferred is added.
					conflicting.add(s);
					final AttributeValuePairPDU preferred = getPreferred(conflicting);
					if (logger.isTraceEnabled()) {
						logger.trace("Preferred: {}", preferred);
					}
					req.add(preferred);
				}
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("Not allowed: {}", s);
				}
			}
		}
		return req;
	}

	/**
	 * Is valid request.
	 *
	 * @param config          the config
	 * @param isInitiator     whether this side is the initiator
	 * @param req             the req
	 * @param receiveAccepted the receive accepted list
	 * @return true, if successful
	 */
	private static boolean isValidReq(final LosslessNegotiationConfig config, final boolean isInitiator, final AVPList req,
			final AVPList receiveAccepted) {
		// Every requested entry must be sendable under the config before the role rules are
		// checked.
		for (final AttributeValuePairPDU a : req) {
			if (!config.isSendAllowed(a)) {
				return false;
			}
		}

		// The initiator must include every required TEP, CCM and OAP. The responder must not
		// request CCM, and a required OAP must already be receive-accepted or be in its request.
		// For both roles, a required TRP send must be in the request. Example: a responder whose
		// request holds any CCM entry is invalid whatever the desires are.
		if (
				(isInitiator
						? // required tep (0) not in the req? NO THANKS.
						((config.getTepDesire() != LosslessNegotiationConfig.Desire.REQUIRED)
								|| (req.containsFamily((short) 0)))
								// required ccm (2) not in the req? NO THANKS.
								&& ((config.getCcmDesire() != LosslessNegotiationConfig.Desire.REQUIRED)
								|| (req.containsFamily((short) 2)))
								// required oap (1) not in the req? NO THANKS.
								&& ((config.getOapDesire() != LosslessNegotiationConfig.Desire.REQUIRED)
								|| (req.containsFamily((short) 1)))
						: // asking for CCM (2)? NO THANKS.
						!req.containsFamily((short) 2) &&
								(// required oap (1) not in the accept or req? NO THANKS.
								(config.getOapDesire() != LosslessNegotiationConfig.Desire.REQUIRED)
								|| (receiveAccepted.containsFamily((short) 1))
								|| (req.containsFamily((short) 1))))
						// required TRP (3) to use, not in the req? NO THANKS.
						&& ((config.getTrpSendDesire() != LosslessNegotiationConfig.Desire.REQUIRED)
						|| (req.containsFamily((short) 3))))
			return true;
		else
			return false;
	}

	/**
	 * Builds the first request in the fixed order OAP, TRP, TEP, CCM. TRP gets one entry for each
	 * supported cipher. TEP and CCM are added only for the initiator, with a single entry each,
	 * chosen in the priority order AES, then Twofish, then SMS4.
	 */
	private static AVPList buildInitialRequest(final LosslessNegotiationConfig config, final boolean isInitiator) {
		final AVPList req = new AVPList();
		// OAP
		if (config.getOapDesire() == LosslessNegotiationConfig.Desire.DESIRED
				|| config.getOapDesire() == LosslessNegotiationConfig.Desire.REQUIRED) {
			req.add(new AttributeValuePairPDU((short) 1, Appids.OAPv1, null));
		}

		// TRP
		if (config.getTrpSendDesire() == LosslessNegotiationConfig.Desire.DESIRED
				|| config.getTrpSendDesire() == LosslessNegotiationConfig.Desire.REQUIRED) {
			// Example: with Twofish and SMS4 supported but not AES, a desired TRP yields two TRP
			// entries, while a desired TEP on the initiator yields only the Twofish TEP entry.
			if (config.isAESSupported()) {
				req.add(
						new AttributeValuePairPDU((short) 3, Appids.TRPv1, null));
			}
			if (config.isTwofishSupported()) {
				req.add(new AttributeValuePairPDU((short) 3,
						Appids.TRPv1_TWOFISH_SHA, null));
			}
			if (config.isSMS4Supported()) {
				req.add(
						new AttributeValuePairPDU((short) 3, Appids.TRPv1_SMS4_SHA, null));
			}
		}

		// TEP
		if (isInitiator && (config.getTepDesire() == LosslessNegotiationConfig.Desire.DESIRED
				|| config.getTepDesire() == LosslessNegotiationConfig.Desire.REQUIRED)) {
			if (config.isAESSupported()) {
				req.add(new AttributeValuePairPDU((short) 0, Appids.TEPv1, null));
			} else if (config.isTwofishSupported()) {
				req.add(new AttributeValuePairPDU((short) 0, Appids.TEPv1_TWOFISH_SHA, null));
			} else if (config.isSMS4Supported()) {
				req.add(new AttributeValuePairPDU((short) 0, Appids.TEPv1_SMS4_SHA, null));
			}
		}
		// CCM
		if (isInitiator && (config.getCcmDesire() == LosslessNegotiationConfig.Desire.DESIRED
				|| config.getCcmDesire() == LosslessNegotiationConfig.Desire.REQUIRED)) {
			if (config.isAESSupported()) {
				req.add(CCMModeOfOperationAttributePDU.getDefault(Appids.CCMv1));
			} else if (config.isTwofishSupported()) {
				req.add(CCMModeOfOperationAttributePDU.getDefault(Appids.CCMv1_TWOFISH_SHA));
			} else if (config.isSMS4Supported()) {
				req.add(CCMModeOfOperationAttributePDU.getDefault(Appids.CCMv1_SMS4_SHA));
			}
		}
		return req;
	}

	/**
	 * Picks the preferred entry from conflicting AVPs: for TEP (0) and CCM (2) the lowest attribute data wins,
	 * otherwise the highest.
	 *
	 * @param conflicting the conflicting
	 * @return the preferred
	 */
	private static AttributeValuePairPDU getPreferred(final AVPList conflicting) {
		// Each comparison uses the family of the entry being examined, and ties keep the earlier
		// entry because the comparisons are strict. An empty list returns null. Example: TRP
		// entries with data 5 then 7 give 7, while TEP entries with the same data give 5.
		AttributeValuePairPDU preferred = null;
		for (final AttributeValuePairPDU avp : conflicting) {
			if (preferred == null) {
				preferred = avp;
			} else {
				if (avp.getAttributeCode() == 0) {
					if (avp.getAttributeData() < preferred.getAttributeData()) {
						preferred = avp;
					}
				} else if (avp.getAttributeCode() == 2) {
					if (avp.getAttributeData() < preferred.getAttributeData()) {
						preferred = avp;
					}
				} else {
					if (avp.getAttributeData() > preferred.getAttributeData()) {
						preferred = avp;
					}
				}
			}
		}
		return preferred;
	}
}
