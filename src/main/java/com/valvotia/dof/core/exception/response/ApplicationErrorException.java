/*
 * Fixes its InternalException error code at 10, whose message reports an error in application
 * code.
 */
package com.valvotia.dof.core.exception.response;

public class ApplicationErrorException extends InternalException {

	private static final long serialVersionUID = 1L;

	public ApplicationErrorException() {
		super(InternalException.APPLICATION_ERROR_ERROR_CODE);
	}

}
