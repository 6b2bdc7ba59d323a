/*
 * Signals an invalid status value, with a message and the underlying cause.
 */
package com.valvotia.ota.client.exception;

public class InvalidStatusException extends OTAClientException {

	public InvalidStatusException(String message, Throwable cause) {
		super(message, cause);
	}

}
