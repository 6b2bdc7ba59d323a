/*
 * Tracks registration listeners and their last reported state per object, interface and event
 * item. It forwards state changes and signals to the listener for that key. addRegister starts a
 * key at INACTIVE with no exception and does not notify, so a later INACTIVE report without an
 * exception produces no callback. A single monitor guards both maps and the listener calls, so
 * listeners run on the caller's thread while it is held.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.interfaces.Event;
import com.valvotia.iot.client.RegistrationListener;
import com.valvotia.iot.client.RegistrationState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterHandler {

	private final Map<RegisterKey, RegistrationListener> listeners;
	private Map<RegisterKey, RegisterStateValue> states;
	private final Object monitor;

	public RegisterHandler() {
		listeners = new HashMap<>();
		states = new HashMap<>();
		monitor = new Object();
	}

	public void addRegister(ObjectID oid, InterfaceID iid, Event event, RegistrationListener listener) {
		RegisterKey key = new RegisterKey(oid, iid, event.getItemID());
		synchronized (monitor) {
			// Adding an existing key again replaces its listener and resets its state to INACTIVE
			// with no exception.
			listeners.put(key, listener);
			states.put(key, new RegisterStateValue(RegistrationState.INACTIVE, null));
		}
	}

	public void removeRegister(ObjectID oid, InterfaceID iid, Event event) {
		RegisterKey key = new RegisterKey(oid, iid, event.getItemID());
		synchronized (monitor) {
			listeners.remove(key);
			states.remove(key);
		}
	}

	public void stateChanged(ObjectID oid, InterfaceID iid, Event event, RegistrationState state,
			IoTException exception) {
		RegisterKey key = new RegisterKey(oid, iid, event.getItemID());

		synchronized (monitor) {
			RegistrationListener listener = listeners.get(key);
			RegisterStateValue stateValue = states.get(key);
			// Keys never added, or already removed, are ignored.
			if (stateValue == null) {
				return;
			}

			// The new pair is stored before notifying. For example, stored (ACTIVE, null) with
			// incoming (ACTIVE, ex) takes the second branch. Stored (ACTIVE, ex1) with incoming
			// (ACTIVE, null) takes the third, because ex1.equals(null) is false, and notifies with
			// a null exception.
			if (!state.equals(stateValue.state)) {
				states.put(key, new RegisterStateValue(state, exception));
				listener.stateChanged(oid, iid, event.getItemID(), state, exception);
			} else if (stateValue.exception == null && exception != null) {
				states.put(key, new RegisterStateValue(state, exception));
				listener.stateChanged(oid, iid, event.getItemID(), state, exception);
			} else if (stateValue.exception != null && !stateValue.exception.equals(exception)) {
				states.put(key, new RegisterStateValue(state, exception));
				listener.stateChanged(oid, iid, event.getItemID(), state, exception);
			}
		}
	}

	/**
	 * Signals are keyed by the raw item ID, and only the presence of a listener is checked, not
	 * the stored state.
	 */
	public void signal(ObjectID oid, InterfaceID iid, int itemID, List<Value> values) {
		RegisterKey key = new RegisterKey(oid, iid, itemID);

		synchronized (monitor) {
			RegistrationListener listener = listeners.get(key);
			if (listener != null) {
				listener.signal(oid, iid, itemID, values);
			}
		}
	}

	private static class RegisterStateValue {
		private final RegistrationState state;
		private final IoTException exception;

		public RegisterStateValue(RegistrationState state, IoTException exception) {
			this.state = state;
			this.exception = exception;
		}

		public RegistrationState getState() {
			return state;
		}

		public IoTException getException() {
			return exception;
		}
	}

	private static class RegisterKey {
		private final ObjectID oid;
		private final InterfaceID iid;
		private final int itemID;

		private RegisterKey(ObjectID oid, InterfaceID iid, int itemID) {
			this.oid = oid;
			this.iid = iid;
			this.itemID = itemID;
		}

		public ObjectID getObjectID() {
			return oid;
		}

		public InterfaceID getInterfaceID() {
			return iid;
		}

		public int getItemID() {
			return itemID;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			RegisterKey that = (RegisterKey) o;

			if (itemID != that.itemID) return false;
			// Null ids are tolerated: two null ids compare equal, and a null id hashes as 0.
			if (oid != null ? !oid.equals(that.oid) : that.oid != null) return false;
			return !(iid != null ? !iid.equals(that.iid) : that.iid != null);

		}

		@Override
		public int hashCode() {
			int result = oid != null ? oid.hashCode() : 0;
			result = 31 * result + (iid != null ? iid.hashCode() : 0);
			result = 31 * result + itemID;
			return result;
		}
	}

}
