package com.bradetec.mf.comm;

/**
 * Raised when a request timed out while the connection to the broker was down.
 */
public class InvokeTimeoutCommsException extends InvokeTimeoutException
{
    public InvokeTimeoutCommsException(String message)
    {
        super(message);
    }
}
