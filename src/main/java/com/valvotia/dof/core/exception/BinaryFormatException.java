/*
 * A DOFIOException subtype whose four constructors hand the message and cause straight to the
 * parent unchanged.
 */
package com.valvotia.dof.core.exception;

public class BinaryFormatException extends DOFIOException {

	private static final long serialVersionUID = 1L;

	public BinaryFormatException() {
		super();
	}

	public BinaryFormatException(String message) {
		super(message);
	}

	public BinaryFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public BinaryFormatException(Throwable cause) {
		super(cause);
	}

}
