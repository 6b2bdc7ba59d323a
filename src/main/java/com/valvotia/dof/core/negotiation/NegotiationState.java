package com.valvotia.dof.core.negotiation;

import com.valvotia.dof.protocol.dsp.AttributeValuePairPDU;
import com.valvotia.dof.protocol.dsp.DSPStateMachine;

/**
 * State related to a negotiation, immutable once constructed.
 */
public class NegotiationState {
	/** Boolean that is {@code true} if this side of the negotiation is considered the server. */
	private final boolean isServer;

	/** The current state. */
	private final DSPStateMachine.State state;

	/** The list of successfully negotiated send AppIDs. */
	private final AVPList sendAccepted;

	/** The list of successfully negotiated receive AppIDs. */
	private final AVPList receiveAccepted;

	/** The list of requested AppIDs. */
	private final AVPList reqList;

	/**
	 * Instantiates a new negotiation state.
	 *
	 * @param isServer        the boolean to determine whether or not this side of the negotiation is considered the
	 *                        server, which has implications on the contents of the REQ message.
	 * @param state           the state
	 * @param sendAccepted    the send accepted
	 * @param receiveAccepted the receive accepted
	 * @param reqList         the req list
	 */
	public NegotiationState(final boolean isServer, final DSPStateMachine.State state, AVPList sendAccepted,
			AVPList receiveAccepted, AVPList reqList) {

		// Null lists become empty ones, so the getters never return null.
		if (sendAccepted == null) {
			sendAccepted = new AVPList();
		}
		if (receiveAccepted == null) {
			receiveAccepted = new AVPList();
		}
		// Must run after the receiveAccepted default: a null request list starts as a copy of the
		// receive accepted list, which is how withRequested(null) resets it.
		if (reqList == null) {
			reqList = new AVPList(receiveAccepted);
		}
		// The state is the only argument with no default.
		if (state == null) {
			throw new IllegalArgumentException("state == null");
		}

		this.isServer = isServer;
		this.state = state;
		// Each list is held in a new AVPList, so the stored list is never the caller's list
		// object.
		this.sendAccepted =  new AVPList(sendAccepted);
		this.receiveAccepted =  new AVPList(receiveAccepted);
		this.reqList =  new AVPList(reqList);
	}

	/**
	 * Gets the boolean that is {@code true} if this side of the negotiation is considered the server.
	 *
	 * @return the boolean that is {@code true} if this side of the negotiation is considered the server.
	 */
	public boolean isServer() {
		return this.isServer;
	}

	/**
	 * Gets the current state.
	 *
	 * @return the current state
	 */
	public DSPStateMachine.State getState() {
		return this.state;
	}

	/**
	 * Gets a copy of the list of successfully negotiated send AppIDs.
	 *
	 * @return the list of successfully negotiated send AppIDs
	 */
	public AVPList getSendAccepted() {
		// A new list each call, so changes to it leave this state untouched.
		return new AVPList(this.sendAccepted);
	}

	/**
	 * Gets a copy of the list of successfully negotiated receive AppIDs.
	 *
	 * @return the list of successfully negotiated receive AppIDs
	 */
	public AVPList getReceiveAccepted() {
		return new AVPList(this.receiveAccepted);
	}

	/**
	 * Checks if the provided app family has been negotiated for reception.
	 *
	 * @param family the AppID's family
	 * @return the true if the AppID is in the receive accepted list, false otherwise
	 */
	public boolean isFamilyReceiveAccepted(final short family) {
		// Any entry whose attribute code equals the family counts; an empty list gives false.
		for (final AttributeValuePairPDU avp : this.receiveAccepted) {
			if (avp.getAttributeCode() == family) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets a copy of the list of requested AppIDs.
	 *
	 * @return the list of requested AppIDs
	 */
	public AVPList getReqList() {
		return new AVPList(this.reqList);
	}

	/**
	 * With state.
	 *
	 * @param state the state
	 * @return the negotiation state
	 */
	public NegotiationState withState(DSPStateMachine.State state) {
		// Every with method builds a new instance through the constructor, so this object is left
		// unchanged and the null defaults apply again.
		return new NegotiationState(this.isServer, state, this.sendAccepted, this.receiveAccepted, this.reqList);
	}

	/**
	 * With send accepted.
	 *
	 * @param sendAccepted the send accepted
	 * @return the negotiation state
	 */
	public NegotiationState withSendAccepted(AVPList sendAccepted) {
		return new NegotiationState(this.isServer, this.state, sendAccepted, this.receiveAccepted, this.reqList);
	}

	/**
	 * With receive accepted.
	 *
	 * @param receiveAccepted the receive accepted
	 * @return the negotiation state
	 */
	public NegotiationState withReceiveAccepted(AVPList receiveAccepted) {
		return new NegotiationState(this.isServer, this.state, this.sendAccepted, receiveAccepted, this.reqList);
	}

	/**
	 * With requested.
	 *
	 * @param reqList the req list
	 * @return the negotiation state
	 */
	public NegotiationState withRequested(AVPList reqList)  {
		return new NegotiationState(this.isServer, this.state, this.sendAccepted, this.receiveAccepted, reqList);
	}

	@Override
	public String toString() {
		return "NegotiationState [isServer=" + this.isServer + ", state=" + this.state + ", receiveAccepted="
				+ this.receiveAccepted + ", sendAccepted=" + this.sendAccepted + ", reqList=" + this.reqList + "]";
	}
}
