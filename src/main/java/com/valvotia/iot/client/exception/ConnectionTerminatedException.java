/*
 * IoTException subtype signalling that a connection was terminated; each constructor only passes
 * its message and cause to the parent.
 */
package com.valvotia.iot.client.exception;

import com.valvotia.dof.core.exception.IoTException;

public class ConnectionTerminatedException extends IoTException {

	public ConnectionTerminatedException() {
		super();
	}

	public ConnectionTerminatedException(String msg) {
		super(msg);
	}

	public ConnectionTerminatedException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ConnectionTerminatedException(Throwable cause) {
		super(cause);
	}
	
}
