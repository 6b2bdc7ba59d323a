package com.valvotia.iot.client;

import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;

/**
 * totalStrength is the combined level after the change, not the level that was added or removed.
 */
public interface InterestListener {
	/**
	 * Called when the local application's interest in an object is added.
	 *
	 * @param object the object the interest refers to
	 * @param interfaceID the interface the interest refers to
	 * @param totalStrength the new total strength of interest declared for this property
	 */
	void interestAdded(ObjectID object, InterfaceID interfaceID, InterestLevel totalStrength);

	/**
	 * Called when the local application's interest in an object is removed.
	 *
	 * @param object the object the interest refers to
	 * @param interfaceID the interface the interest refers to
	 * @param totalStrength the new total strength of interest declared for this property
	 */
	void interestRemoved(ObjectID object, InterfaceID interfaceID, InterestLevel totalStrength);
}
