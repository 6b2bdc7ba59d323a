/*
 * A StringFormatException subtype whose four constructors forward message and cause unchanged, so
 * handlers can single it out or catch it through its parent type.
 */
package com.valvotia.dof.core.exception;

public class EndOfStringException extends StringFormatException {

	private static final long serialVersionUID = 1L;

	public EndOfStringException() {
		super();
	}

	public EndOfStringException(String message) {
		super(message);
	}

	public EndOfStringException(String message, Throwable cause) {
		super(message, cause);
	}

	public EndOfStringException(Throwable cause) {
		super(cause);
	}

}
