/*
 * Fixes the error code at 2, whose message says the request does not match the interface.
 */
package com.valvotia.dof.core.exception.response;

public class UnsupportedException extends InternalException {

	private static final long serialVersionUID = 1L;

	public UnsupportedException() {
		super(InternalException.UNSUPPORTED_ERROR_CODE);
	}

}
