/*
 * A BinaryFormatException subtype, separate from MalformedBinaryException, so handlers can catch
 * this case alone. The constructors only forward message and cause to the parent.
 */
package com.valvotia.dof.core.exception;

public class EndOfBinaryException extends BinaryFormatException {

	private static final long serialVersionUID = 1L;

	public EndOfBinaryException() {
		super();
	}

	public EndOfBinaryException(String message) {
		super(message);
	}

	public EndOfBinaryException(String message, Throwable cause) {
		super(message, cause);
	}

	public EndOfBinaryException(Throwable cause) {
		super(cause);
	}

}
