/*
 * An unchecked DOFIOException subtype; as a RuntimeException it needs no throws clause, and its
 * constructors forward message and cause unchanged.
 */
package com.valvotia.dof.core.exception;

public class IllegalReadStateException extends DOFIOException {

	private static final long serialVersionUID = 1L;

	public IllegalReadStateException() {
		super();
	}

	public IllegalReadStateException(String message) {
		super(message);
	}

	public IllegalReadStateException(String message, Throwable cause) {
		super(message, cause);
	}

	public IllegalReadStateException(Throwable cause) {
		super(cause);
	}

}
