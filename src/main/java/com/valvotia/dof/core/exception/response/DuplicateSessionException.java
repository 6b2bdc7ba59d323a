/*
 * Fixes the error code at 8, whose message reports a Session ID already in use.
 */
package com.valvotia.dof.core.exception.response;

public class DuplicateSessionException extends InternalException {

	private static final long serialVersionUID = 1L;

	public DuplicateSessionException() {
		super(InternalException.DUPLICATE_SESSION_ERROR_CODE);
	}

}
