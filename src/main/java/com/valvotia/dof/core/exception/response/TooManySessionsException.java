/*
 * Fixes the error code at 9, for a provider that has reached its maximum session count.
 */
package com.valvotia.dof.core.exception.response;

public class TooManySessionsException extends InternalException {

	private static final long serialVersionUID = 1L;

	public TooManySessionsException() {
		super(InternalException.TOO_MANY_SESSIONS_ERROR_CODE);
	}

}
