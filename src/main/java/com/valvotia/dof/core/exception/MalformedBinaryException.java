/*
 * A BinaryFormatException sibling of EndOfBinaryException whose constructors forward message and
 * cause unchanged, so a handler can catch either one alone or both through the parent.
 */
package com.valvotia.dof.core.exception;

public class MalformedBinaryException extends BinaryFormatException {

	private static final long serialVersionUID = 1L;

	public MalformedBinaryException() {
		super();
	}

	public MalformedBinaryException(String message) {
		super(message);
	}

	public MalformedBinaryException(String message, Throwable cause) {
		super(message, cause);
	}

	public MalformedBinaryException(Throwable cause) {
		super(cause);
	}

}
