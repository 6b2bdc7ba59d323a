/*
 * Fixes the error code at 4; the message says the provider lacks the resources to accept or
 * process the command.
 */
package com.valvotia.dof.core.exception.response;

public class InsufficientResourcesException extends InternalException {

	private static final long serialVersionUID = 1L;

	public InsufficientResourcesException() {
		super(InternalException.INSUFFICIENT_RESOURCES_ERROR_CODE);
	}

}
