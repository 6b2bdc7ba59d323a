/*
 * Signals an invalid percent value, with a message and the underlying cause.
 */
package com.valvotia.ota.client.exception;

public class InvalidPercentException extends OTAClientException {

	public InvalidPercentException(String message, Throwable cause) {
		super(message, cause);
	}

}
