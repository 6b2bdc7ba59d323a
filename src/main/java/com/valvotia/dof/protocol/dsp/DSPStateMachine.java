/*
 * Encodes the DSP session negotiation as a pure lookup: next maps the current State and an
 * incoming Event to a Transition. The Transition lists up to two Actions to perform and the State
 * to enter. It keeps no state of its own, so the caller stores the current state and feeds in each
 * event in turn. A client goes from INITIAL to REQUEST on OPEN_CLIENT (SCR), to RESPOND on
 * RCA_CLIENT, then to OPENED on RCR_PLUS_CLIENT (SCA, then TLU). A server goes from INITIAL to
 * RESPOND on OPEN_SERVER, to REQUEST on RCR_PLUS_SERVER (SCA, then SCR), then to OPENED on
 * RCA_SERVER with TLU.
 */
package com.valvotia.dof.protocol.dsp;

import java.util.ArrayList;
import java.util.List;

public class DSPStateMachine {
	
	/**
	 * Result of one lookup. Either action may be null, and state is null for events the current
	 * state does not handle.
	 */
	public static class Transition {
		public final Action action1;
		public final Action action2;
		public final State state;
		
		public Transition(Action action, State state) {
			this.action1 = action;
			this.action2 = null;
			this.state = state;
		}
		
		public Transition(Action action1, Action action2, State state) {
			this.action1 = action1;
			this.action2 = action2;
			this.state = state;
		}
		
		/**
		 * Skips null actions and keeps action1 before action2, so the caller performs them in that
		 * order; for example, TLD comes before STA when OPENED receives RTR.
		 */
		public List<Action> getActions() {
			List<Action> actions = new ArrayList<>();
			if (action1 != null)
				actions.add(action1);
			if (action2 != null)
				actions.add(action2);
			return actions;
		}
		
		@Override
		public String toString() {
			return "Transition [action1=" + action1 + ", action2=" + action2
					+ ", state=" + state + "]";
		}
	}
	
	/**
	 * OPENED is entered only by transitions that include TLU, and every transition out of OPENED
	 * except the one for RTA starts with TLD.
	 */
	static public enum State {
		INITIAL,
		TERM_SENT,
		REQUEST,
		RESPOND,
		OPENED
	}
	
	static public enum Action {
		SCR,  //send configuration request
		STR,  //send terminate request
		STA,  //send terminate acknowledge
		TLU,  //this layer up
		TLD,  //this layer down
		SCA,  //send configuration acknowledge
		SCN   //send configuration nak
	}
	
	
	static public enum Event {
		OPEN_CLIENT,               //open as client
		OPEN_SERVER,               //open as server
		CLOSE,                     //close
		DOWN,                      //lower layer is down
		RCR_PLUS_CLIENT,           //received configuration request (positive), as client
		RCR_PLUS_SERVER,           //received configuration request (positive), as server
		RCR_MINUS,                 //received configuration request (acceptable, but change suggested)
		RCA_CLIENT,                //received configuration acknowledge, as client
		RCA_SERVER,                //received configuration acknowledge, as server
		RCN,                       //received configuration negative acknowledgement or rejection
		RTR,                       //receive termination request
		RTA,                       //receive termination acknowledgement
		RUC                        //received unknown code
	}
	
	
	/**
	 * A null state makes the switch throw NullPointerException. The default branch is reached only
	 * if State gains a constant not listed here.
	 */
	public static Transition next(State state, Event event) {
		switch (state) {
		case INITIAL:
			return initial(event);
		case TERM_SENT:
			return termSent(event);
		case REQUEST:
			return request(event);
		case RESPOND:
			return respond(event);
		case OPENED:
			return opened(event);
		default:
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Only the two open events leave INITIAL. OPEN_SERVER changes state without sending anything.
	 */
	private static Transition initial(Event event) {
		Transition transition;
		
		switch (event) {
		case OPEN_CLIENT:
			transition = new Transition(Action.SCR, State.REQUEST);
			break;
		case OPEN_SERVER:
			transition = new Transition(null, State.RESPOND);
			break;
		default:
			transition = new Transition(null, null);
			break;
		}
		
		return transition;
	}

	/**
	 * While a terminate request is outstanding, only DOWN, RTR and RTA return to INITIAL, and RTR
	 * is answered with STA first.
	 */
	private static Transition termSent(Event event) {
		Transition transition;
		
		switch (event) {
		case DOWN:
			transition = new Transition(null, State.INITIAL);
			break;
		case RTR:
			transition = new Transition(Action.STA, State.INITIAL);
			break;
		case RTA:
			transition = new Transition(null, State.INITIAL);
			break;
		default:
			transition = new Transition(null, null);
			break;
		}
		
		return transition;
	}

	private static Transition request(Event event) {
		Transition transition;
		
		switch (event) {
		case DOWN:
			transition = new Transition(null, State.INITIAL);
			break;
		case RTR:
			transition = new Transition(Action.STA, State.INITIAL);
			break;
		case RTA:
			transition = new Transition(null, State.INITIAL);
			break;
		case CLOSE:
			transition = new Transition(Action.STR, State.INITIAL);
			break;
			
		// A configuration request that arrives while this side's own request is pending drops back
		// to INITIAL with no action.
		case RCR_PLUS_CLIENT:
			transition = new Transition(null, State.INITIAL);
			break;
		case RCR_PLUS_SERVER:
			transition = new Transition(null, State.INITIAL);
			break;
		case RCR_MINUS:
			transition = new Transition(null, State.INITIAL);
			break;
			
		case RCA_CLIENT:
			transition = new Transition(null, State.RESPOND);
			break;
		case RCA_SERVER:
			transition = new Transition(Action.TLU, State.OPENED);
			break;
		// A nak or reject sends SCR again and stays in REQUEST, so each one produces another
		// request.
		case RCN:
			transition = new Transition(Action.SCR, State.REQUEST);
			break;
			
		// An unknown code sends STR and moves to TERM_SENT, where RTA, RTR or DOWN later return to
		// INITIAL.
		case RUC:
			transition = new Transition(Action.STR, State.TERM_SENT);
			break;
		default:
			transition = new Transition(null, null);
			break;
		}
		
		return transition;
	}

	private static Transition respond(Event event) {
		Transition transition;
		
		switch (event) {
		case DOWN:
			transition = new Transition(null, State.INITIAL);
			break;
		case RTR:
			transition = new Transition(Action.STA, State.INITIAL);
			break;
		case RTA:
			transition = new Transition(null, State.INITIAL);
			break;
		case CLOSE:
			transition = new Transition(Action.STR, State.INITIAL);
			break;
			
		// As client, the accepted peer request is acknowledged and the layer comes up. As server
		// (next case), the acknowledgement is followed by this side's own request and the state
		// moves to REQUEST.
		case RCR_PLUS_CLIENT:
			transition = new Transition(Action.SCA, Action.TLU, State.OPENED);
			break;
		case RCR_PLUS_SERVER:
			transition = new Transition(Action.SCA, Action.SCR, State.REQUEST);
			break;
		// A request that needs changes is answered with SCN, and the state stays RESPOND for the
		// peer's next request.
		case RCR_MINUS:
			transition = new Transition(Action.SCN, State.RESPOND);
			break;
			
		case RCA_CLIENT:
			transition = new Transition(null, State.INITIAL);
			break;
		case RCA_SERVER:
			transition = new Transition(null, State.INITIAL);
			break;
		case RCN:
			transition = new Transition(null, State.INITIAL);
			break;
		case RUC:
			transition = new Transition(Action.STR, State.TERM_SENT);
			break;
		default:
			transition = new Transition(null, null);
			break;
		}
		
		return transition;
	}

	private static Transition opened(Event event) {
		Transition transition;
		
		switch (event) {
		case DOWN:
			transition = new Transition(Action.TLD, State.INITIAL);
			break;
		case RTR:
			transition = new Transition(Action.TLD, Action.STA, State.INITIAL);
			break;
		case RTA:
			transition = new Transition(null, State.INITIAL);
			break;
		case CLOSE:
			transition = new Transition(Action.TLD, Action.STR, State.TERM_SENT);
			break;
			
		// Any new configuration request in OPENED takes the layer down and starts termination.
		case RCR_PLUS_CLIENT:
			transition = new Transition(Action.TLD, Action.STR, State.TERM_SENT);
			break;
		case RCR_PLUS_SERVER:
			transition = new Transition(Action.TLD, Action.STR, State.TERM_SENT);
			break;
		case RCR_MINUS:
			transition = new Transition(Action.TLD, Action.STR, State.TERM_SENT);
			break;
			
		// Acknowledgements and naks arriving in OPENED yield no actions and a null state.
		case RCA_CLIENT:
			transition = new Transition(null, null);
			break;
		case RCA_SERVER:
			transition = new Transition(null, null);
			break;
		case RCN:
			transition = new Transition(null, null);
			break;
		case RUC:
			transition = new Transition(Action.TLD, Action.STR, State.TERM_SENT);
			break;
		default:
			transition = new Transition(null, null);
			break;
		}
		
		return transition;
	}
	

}
