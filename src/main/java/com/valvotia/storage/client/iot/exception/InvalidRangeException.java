/*
 * A FileDownloadException for an invalid range, with a message and the underlying cause.
 */
package com.valvotia.storage.client.iot.exception;

public class InvalidRangeException extends FileDownloadException {

	public InvalidRangeException(String message, Throwable cause) {
		super(message, cause);
	}

}
