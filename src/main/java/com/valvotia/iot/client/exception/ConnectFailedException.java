/*
 * Signals a failed connection, created from either a message or an underlying cause.
 */
package com.valvotia.iot.client.exception;

import com.valvotia.dof.core.exception.IoTException;

public class ConnectFailedException extends IoTException {

	public ConnectFailedException(String message) {
		super(message);
	}

	public ConnectFailedException(Throwable cause) {
		super(cause);
	}

}
