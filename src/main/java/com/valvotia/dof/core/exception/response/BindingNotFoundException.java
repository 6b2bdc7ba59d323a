/*
 * Fixes the error code at 7; getMessage reports that no matching binding was found.
 */
package com.valvotia.dof.core.exception.response;

public class BindingNotFoundException extends InternalException {

	private static final long serialVersionUID = 1L;

	public BindingNotFoundException() {
		super(InternalException.BINDING_NOT_FOUND_ERROR_CODE);
	}

}
