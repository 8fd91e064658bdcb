package com.bradetec.mf.comm;

import com.bradetec.mf.common.MFRuntimeException;

/**
 * Raised when no reply to a request came within its timeout.
 */
public class InvokeTimeoutException extends MFRuntimeException
{
    public InvokeTimeoutException(String message)
    {
        super(message);
    }
}
