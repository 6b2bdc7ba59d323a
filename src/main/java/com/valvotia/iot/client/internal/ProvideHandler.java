/*
 * Reference-counts provide notifications per object and interface pair. The listener hears
 * provideAdded only on the first add and provideRemoved only when the count returns to zero.
 * Counting and listener calls both happen while holding the map's lock, so the listener runs on
 * the caller's thread inside that lock.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.iot.client.ProvideListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProvideHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final Map<BindingKey, AtomicInteger> bindingReference;
	private final ProvideListener listener;

	public ProvideHandler(ProvideListener listener) {
		this.bindingReference = new HashMap<>();
		this.listener = listener;
	}

	public void provideAdded(ObjectID objectID, InterfaceID interfaceID) {
		BindingKey key = new BindingKey(objectID, interfaceID);
		synchronized (bindingReference) {
			if (bindingReference.containsKey(key)) {
				bindingReference.get(key).incrementAndGet();
			} else {
				// For example, add, add, remove leaves the count at 1 with no removal notice; a
				// second remove reaches 0, drops the key and notifies.
				bindingReference.put(key, new AtomicInteger(1));
				listener.provideAdded(objectID, interfaceID);
			}
		}
	}

	public void provideRemoved(ObjectID objectID, InterfaceID interfaceID) {
		BindingKey key = new BindingKey(objectID, interfaceID);
		synchronized (bindingReference) {
			if (bindingReference.containsKey(key)) {
				if (bindingReference.get(key).decrementAndGet() == 0) {
					bindingReference.remove(key);
					listener.provideRemoved(objectID, interfaceID);
				}
			} else {
				// A remove without a matching add is only logged and does not reach the listener.
				logger.debug("ProvideRemoved called for binding that is not in list: {}:{}", objectID, interfaceID);
			}
		}
	}

	/**
	 * Equality and hashing call methods on both ids, so a null ObjectID or InterfaceID makes
	 * lookups throw NullPointerException.
	 */
	private class BindingKey {

		private final ObjectID oid;
		private final InterfaceID iid;

		public BindingKey(ObjectID oid, InterfaceID iid) {
			this.oid = oid;
			this.iid = iid;
		}

		public ObjectID getOid() {
			return oid;
		}

		public InterfaceID getIid() {
			return iid;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			BindingKey that = (BindingKey) o;

			if (!oid.equals(that.oid)) return false;
			return iid.equals(that.iid);

		}

		@Override
		public int hashCode() {
			int result = oid.hashCode();
			result = 31 * result + iid.hashCode();
			return result;
		}
	}
}
