/*
 * Signals a failed negotiation, created from a message with or without an underlying cause.
 */
package com.valvotia.iot.client.exception;

import com.valvotia.dof.core.exception.IoTException;

public class NegotiationException extends IoTException {

	public NegotiationException(String message) {
		super(message);
	}

	public NegotiationException(String message, Throwable cause) {
		super(message, cause);
	}

}
