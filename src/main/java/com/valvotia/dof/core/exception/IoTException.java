/*
 * A BaseDOFException subtype whose four constructors forward the message and cause unchanged to
 * that parent class.
 */
package com.valvotia.dof.core.exception;

import com.valvotia.dof.core.BaseDOFException;

public class IoTException extends BaseDOFException {

	private static final long serialVersionUID = 1L;

	public IoTException() {
		super();
	}

	public IoTException(String message) {
		super(message);
	}

	public IoTException(String message, Throwable cause) {
		super(message, cause);
	}

	public IoTException(Throwable cause) {
		super(cause);
	}

}
