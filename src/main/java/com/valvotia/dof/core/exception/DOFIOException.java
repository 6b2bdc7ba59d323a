/*
 * Unchecked base exception that IllegalReadStateException extends; its four constructors pass
 * message and cause straight to RuntimeException.
 */
package com.valvotia.dof.core.exception;

public class DOFIOException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DOFIOException() {
		super();
	}

	public DOFIOException(String message) {
		super(message);
	}

	public DOFIOException(String message, Throwable cause) {
		super(message, cause);
	}

	public DOFIOException(Throwable cause) {
		super(cause);
	}

}
