/*
 * Fixes the error code at 3, whose message reports an improper value or value list.
 */
package com.valvotia.dof.core.exception.response;

public class IllegalParameterException extends InternalException {

	private static final long serialVersionUID = 1L;

	public IllegalParameterException() {
		super(InternalException.ILLEGAL_PARAMETER_ERROR_CODE);
	}

}
