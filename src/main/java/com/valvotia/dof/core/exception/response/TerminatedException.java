/*
 * Fixes the error code at 5, meaning a provider terminated the operation.
 */
package com.valvotia.dof.core.exception.response;

public class TerminatedException extends InternalException {

	private static final long serialVersionUID = 1L;

	public TerminatedException() {
		super(InternalException.TERMINATED_ERROR_CODE);
	}

}
