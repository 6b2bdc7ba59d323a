/*
 * Subclass of IoTException with pass-through constructors; the DPS and DSP processors throw it for
 * a duplicate or unmatched negotiation reply and for a missing negotiation state.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.exception.IoTException;

public class FatalReceiveException extends IoTException {
	private static final long serialVersionUID = 1L;

	public FatalReceiveException() {
		super();
	}
	
	public FatalReceiveException(String message) {
		super(message);
	}

	public FatalReceiveException(String message, Throwable cause) {
		super(message, cause);
	}

	public FatalReceiveException(Throwable cause) {
		super(cause);
	}
}
