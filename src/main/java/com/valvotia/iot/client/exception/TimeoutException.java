/*
 * Signals a timeout; it takes no message and no cause.
 */
package com.valvotia.iot.client.exception;

import com.valvotia.dof.core.exception.IoTException;

public class TimeoutException extends IoTException {

	public TimeoutException() {
		super();
	}

}
