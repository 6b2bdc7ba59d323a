/*
 * Subclass of IoTException with only the four standard constructors, each passing its arguments
 * straight to the superclass.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.exception.IoTException;

public class DropReceiveException extends IoTException {
	private static final long serialVersionUID = 1L;
	
	public DropReceiveException() {
		super();
	}
	
	public DropReceiveException(String msg) {
		super(msg);
	}
	
	public DropReceiveException(String msg, Throwable t) {
		super(msg, t);
	}
	
	public DropReceiveException(Throwable t) {
		super(t);
	}
}
