/*
 * A StringFormatException subtype; both constructors pass a message or cause straight to the
 * parent.
 */
package com.valvotia.dof.core.exception;

public class MalformedStringException extends StringFormatException {

	private static final long serialVersionUID = 1L;

	public MalformedStringException(String message) {
		super(message);
	}

	public MalformedStringException(Throwable cause) {
		super(cause);
	}

}
