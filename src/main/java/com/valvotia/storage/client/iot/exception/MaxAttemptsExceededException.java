/*
 * A FileDownloadException signalling that the attempt limit was exceeded, created from a message
 * with or without a cause.
 */
package com.valvotia.storage.client.iot.exception;

public class MaxAttemptsExceededException extends FileDownloadException {

	public MaxAttemptsExceededException(String message) {
		super(message);
	}

	public MaxAttemptsExceededException(String message, Throwable cause) {
		super(message, cause);
	}

}
