/*
 * Fixes the error code at 6, the rejected-subscription case of InternalException.
 */
package com.valvotia.dof.core.exception.response;

public class SubscribeRejectedException extends InternalException {

	private static final long serialVersionUID = 1L;

	public SubscribeRejectedException() {
		super(InternalException.SUBSCRIBE_REJECTED_ERROR_CODE);
	}

}
