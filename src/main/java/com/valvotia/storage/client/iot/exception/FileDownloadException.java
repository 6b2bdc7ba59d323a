/*
 * Base exception for file download failures, extending IoTException, created from a message, a
 * cause or both.
 */
package com.valvotia.storage.client.iot.exception;

import com.valvotia.dof.core.exception.IoTException;

public class FileDownloadException extends IoTException {

	public FileDownloadException(String message) {
		super(message);
	}

	public FileDownloadException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileDownloadException(Throwable cause) {
		super(cause);
	}

}
