package com.valvotia.dof.core;

/**
 * Provides a callback mechanism for tracking the completion of asynchronous tasks
 * with or without an exception.
 *
 * @param <T>  the type of the payload that is expected to be returned.
 */
public interface AsyncCallback<T> {
	/**
	 * This method is called on completion of the async task.
	 *
	 * @param payload  the value contained in the response payload.  Note that the payload may be
	 * null if no error occurs during the asynchronous call.
	 * @param error  the exception that was thrown, if any, by the operation.  Note that
	 * the error may be null if no exception occurred during the asynchronous call.
	 */
	void complete(T payload, Throwable error);
}
