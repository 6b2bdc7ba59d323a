/*
 * A FileDownloadException for a missing file, with a message and the underlying cause.
 */
package com.valvotia.storage.client.iot.exception;

public class FileNotFoundException extends FileDownloadException {

	public FileNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
