/*
 * A FileDownloadException for a server error, with a message and the underlying cause.
 */
package com.valvotia.storage.client.iot.exception;

public class ServerErrorException extends FileDownloadException {

	public ServerErrorException(String message, Throwable cause) {
		super(message, cause);
	}

}
