/*
 * Reference-counts interest registrations keyed by object id, interface id and interest level, and
 * forwards only the first add and the last remove of each key to the wrapped InterestListener. All
 * map access and listener calls happen inside one lock on the map, so counts and notifications
 * stay in step. Example: two adds and then one remove for the same key notify the listener once
 * and leave a count of 1; the second remove then reports the removal.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.iot.client.InterestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterestHandler {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final Map<BindingKey, AtomicInteger> bindingReference = new HashMap<>();
	private final InterestListener listener;

	public InterestHandler(InterestListener listener) {
		this.listener = listener;
	}

	public void interestAdded(ObjectID objectID, InterfaceID interfaceID, InterestLevel interestLevel) {
		BindingKey key = new BindingKey(objectID, interfaceID, interestLevel);
		synchronized (bindingReference) {
			if(bindingReference.containsKey(key)) {
				bindingReference.get(key).incrementAndGet();
			} else {
				bindingReference.put(key, new AtomicInteger(1));
				listener.interestAdded(objectID, interfaceID, interestLevel);
			}
		}
	}

	public void interestRemoved(ObjectID objectID, InterfaceID interfaceID, InterestLevel interestLevel) {
		BindingKey key = new BindingKey(objectID, interfaceID, interestLevel);
		synchronized (bindingReference) {
			if(bindingReference.containsKey(key)) {
				// An entry is removed when its count reaches zero, so every count left in the map
				// is at least one.
				if(bindingReference.get(key).decrementAndGet() == 0) {
					bindingReference.remove(key);
					listener.interestRemoved(objectID, interfaceID, interestLevel);
				}
			} else {
				// A remove with no matching entry, such as a third remove after two adds, is only
				// logged at debug level and never reaches the listener.
				logger.debug("InterestRemoved called for binding that is not in list: {}:{}:{}", objectID, interfaceID, interestLevel);
			}
		}
	}

	private class BindingKey {
		private final ObjectID oid;
		private final InterfaceID iid;
		private final InterestLevel level;

		public BindingKey(ObjectID oid, InterfaceID iid, InterestLevel level) {
			this.oid = oid;
			this.iid = iid;
			this.level = level;
		}

		public ObjectID getOid() {
			return oid;
		}

		public InterfaceID getIid() {
			return iid;
		}

		public InterestLevel getLevel() {
			return level;
		}

		@Override
		public boolean equals(Object o) {
			boolean same = true;
			boolean result = false;

			if (this == o) {
				result = true;
			} else if (o == null || getClass() != o.getClass()) {
				result = false;
			} else {
				BindingKey that = (BindingKey) o;

				if (!getOid().equals(that.getOid()) || !getIid().equals(that.getIid())) {
					result = false;
				} else {
					// Levels are compared by reference, unlike the two ids, which use equals;
					// hashCode combines all three with the usual multiply-by-31 scheme.
					result = getLevel() == that.getLevel() ? same : false;
				}
			}

			return result;
		}

		@Override
		public int hashCode() {
			int result = getOid().hashCode();
			result = 31 * result + getIid().hashCode();
			result = 31 * result + getLevel().hashCode();
			return result;
		}
	}
}
