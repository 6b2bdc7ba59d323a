/*
 * Carries an item ID plus the encoded values that describe the failure. A list of Values is
 * flattened with Value.toBytes into one byte array, and the constructor without values stores an
 * empty array.
 */
package com.valvotia.dof.core.exception.response;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;

import java.util.List;

public class ProviderException extends IoTException {

	private static final long serialVersionUID = 1L;

	private final int itemID;
	private final byte[] values;

	public ProviderException(int itemID) {
		this(itemID, new byte[0]);
	}

	public ProviderException(int itemID, List<Value> values) {
		this(itemID, Value.toBytes(values));
	}

	/**
	 * Stores the array as given with no copy; a null list passed to the List constructor ends up
	 * here as null.
	 */
	public ProviderException(int itemID, byte[] values) {
		this.itemID = itemID;
		this.values = values;
	}

	public int getItemID() {
		return itemID;
	}

	public byte[] getValues() {
		return values;
	}

}
