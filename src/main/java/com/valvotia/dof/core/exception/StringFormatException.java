/*
 * A DOFIOException subtype whose four constructors pass the message and cause unchanged to the
 * parent.
 */
package com.valvotia.dof.core.exception;

public class StringFormatException extends DOFIOException {

	private static final long serialVersionUID = 1L;

	public StringFormatException() {
		super();
	}

	public StringFormatException(String message) {
		super(message);
	}

	public StringFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public StringFormatException(Throwable cause) {
		super(cause);
	}

}
