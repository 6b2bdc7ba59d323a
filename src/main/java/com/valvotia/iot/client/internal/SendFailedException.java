/*
 * Signals that sending failed, described by a message only.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.exception.IoTException;

public class SendFailedException extends IoTException {

	public SendFailedException(String message) {
		super(message);
	}

}
