/*
 * Exception for OTA client failures; it extends IoTException, so handlers catching IoTException
 * also catch it, and each constructor passes its arguments upward.
 */
package com.valvotia.ota.client.exception;

import com.valvotia.dof.core.exception.IoTException;

public class OTAClientException extends IoTException
{
    public OTAClientException()
    {
    }

    public OTAClientException(String message)
    {
        super(message);
    }

    public OTAClientException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public OTAClientException(Throwable cause)
    {
        super(cause);
    }
}
