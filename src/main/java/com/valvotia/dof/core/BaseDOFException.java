package com.valvotia.dof.core;

/**
 * Defines an extension to the exception object that is used to represent exceptions
 * thrown by components of the DOF implementation.
 *
 */
public abstract class BaseDOFException extends Exception {
	/** The serial version UID for the class */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with null as its detail message.  The cause is
	 * not initialized, and once can be later initialized by a call to
	 * initCause.
	 */
	public BaseDOFException() {
		// Each constructor passes straight through to Exception; the class adds no state, so
		// subclasses differ only by their type.
		super();
	}

	/**
	 * Creates a new exception with the specified detail message.  The cause is
	 * not initialized, and once can be later initialized by a call to
	 * initCause.
	 *
	 * @param message  the detail message.
	 */
	public BaseDOFException(String message) {
		super(message);
	}

	/**
	 * Creates a new exception with the specified detail message and cause.
	 *
	 * @param message  the detail message.
	 * @param cause  the cause that caused the specified exception.
	 */
	public BaseDOFException(String message, Throwable cause) {
		// The cause is set here, so a later call to initCause throws IllegalStateException.
		super(message, cause);
	}

	/**
	 * Creates a new exception with the specified cause and and a
	 * detail message of (cause == null ? null : cause.toString()
	 * (which typically contains the class and message of cause).
	 *
	 * @param cause  the exception that caused the thrown exception.
	 */
	public BaseDOFException(Throwable cause) {
		super(cause);
	}
}
