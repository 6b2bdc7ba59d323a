/*
 * A FileDownloadException for a download that cannot be written, created from a message, a cause
 * or both.
 */
package com.valvotia.storage.client.iot.exception;

public class CannotWriteException extends FileDownloadException {

	public CannotWriteException(String message) {
		super(message);
	}

	public CannotWriteException(String message, Throwable cause) {
		super(message, cause);
	}

	public CannotWriteException(Throwable cause) {
		super(cause);
	}

}
