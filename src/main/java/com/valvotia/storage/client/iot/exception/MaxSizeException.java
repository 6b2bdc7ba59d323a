/*
 * A FileDownloadException for a size limit, with a message and the underlying cause.
 */
package com.valvotia.storage.client.iot.exception;

public class MaxSizeException extends FileDownloadException {

	public MaxSizeException(String message, Throwable cause) {
		super(message, cause);
	}

}
