/*
 * Single-method callback taking a provider ID, file name and percent value.
 */
package com.valvotia.storage.client.iot;

import com.valvotia.dof.core.ObjectID;

public interface ProgressListener {

	void progress(ObjectID providerID, String fileName, int percent);

}
