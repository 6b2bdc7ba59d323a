/*
 * Carries one protocol error code in the range 2 to 10 and maps it two ways. getMessage turns the
 * code into fixed text. fromErrorCode turns a received code into the matching subclass, and each
 * subclass passes its own constant back to this constructor. Codes outside the range are rejected
 * in both directions.
 */
package com.valvotia.dof.core.exception.response;

import com.valvotia.dof.core.exception.IoTException;

public class InternalException extends IoTException {

	private static final long serialVersionUID = 1L;

	/**
	 * Codes start at 2, so the constructor and fromErrorCode both refuse any lower code, including
	 * 0 and 1.
	 */
	public static final int UNSUPPORTED_ERROR_CODE = 2;
	public static final int ILLEGAL_PARAMETER_ERROR_CODE = 3;
	public static final int INSUFFICIENT_RESOURCES_ERROR_CODE = 4;
	public static final int TERMINATED_ERROR_CODE = 5;
	public static final int SUBSCRIBE_REJECTED_ERROR_CODE = 6;
	public static final int BINDING_NOT_FOUND_ERROR_CODE = 7;
	public static final int DUPLICATE_SESSION_ERROR_CODE = 8;
	public static final int TOO_MANY_SESSIONS_ERROR_CODE = 9;
	public static final int APPLICATION_ERROR_ERROR_CODE = 10;

	private final int errorCode;

	public InternalException(int errorCode) {
		// The range check matches the constant set exactly, so each stored code has its own
		// message and no instance built here reaches the default branch of getMessage.
		if (errorCode < 2 || errorCode > 10)
			throw new IllegalArgumentException("errorCode < 2 || errorCode > 10");
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The text is derived from errorCode alone; for example, code 7 yields the binding-not-found
	 * sentence.
	 */
	@Override
	public String getMessage() {
		String message;

		switch (errorCode) {
		case UNSUPPORTED_ERROR_CODE:
			message = "The request does not match the interface";
			break;
		case ILLEGAL_PARAMETER_ERROR_CODE:
			message = "A value or value list is improper";
			break;
		case INSUFFICIENT_RESOURCES_ERROR_CODE:
			message = "The provider does not have resources available to accept or process the command";
			break;
		case TERMINATED_ERROR_CODE:
			message = "A provider terminated the operation";
			break;
		case SUBSCRIBE_REJECTED_ERROR_CODE:
			message = "A provider rejects a subscription \u2013 the provider does not support subscriptions on that binding and item";
			break;
		case BINDING_NOT_FOUND_ERROR_CODE:
			message = "A request was received that should match an existing binding, but no matching binding can be found";
			break;
		case DUPLICATE_SESSION_ERROR_CODE:
			message = "The requested Session ID is already in use";
			break;
		case TOO_MANY_SESSIONS_ERROR_CODE:
			message = "The provider has reached a maximum supported session count on the requested binding";
			break;
		case APPLICATION_ERROR_ERROR_CODE:
			message = "An error occurred in application code";
			break;
		default:
			message = "Unknown";
		}

		return message;
	}

	/**
	 * Builds a new exception of the matching subclass on each call; for example, 4 gives an
	 * InsufficientResourcesException whose getErrorCode returns 4. Any other code throws
	 * IllegalArgumentException instead of returning a generic instance.
	 */
	public static InternalException fromErrorCode(int errorCode) {
		InternalException exception;

		switch (errorCode) {
		case UNSUPPORTED_ERROR_CODE:
			exception = new UnsupportedException();
			break;
		case ILLEGAL_PARAMETER_ERROR_CODE:
			exception = new IllegalParameterException();
			break;
		case INSUFFICIENT_RESOURCES_ERROR_CODE:
			exception = new InsufficientResourcesException();
			break;
		case TERMINATED_ERROR_CODE:
			exception = new TerminatedException();
			break;
		case SUBSCRIBE_REJECTED_ERROR_CODE:
			exception = new SubscribeRejectedException();
			break;
		case BINDING_NOT_FOUND_ERROR_CODE:
			exception = new BindingNotFoundException();
			break;
		case DUPLICATE_SESSION_ERROR_CODE:
			exception = new DuplicateSessionException();
			break;
		case TOO_MANY_SESSIONS_ERROR_CODE:
			exception = new TooManySessionsException();
			break;
		case APPLICATION_ERROR_ERROR_CODE:
			exception = new ApplicationErrorException();
			break;
		default:
			throw new IllegalArgumentException("Invalid error code: " + errorCode);
		}

		return exception;
	}

}
