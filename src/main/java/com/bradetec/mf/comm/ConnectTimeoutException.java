package com.bradetec.mf.comm;

import com.bradetec.mf.common.MFRuntimeException;

/**
 * Raised when no connection to the broker was made within the connect timeout.
 */
public class ConnectTimeoutException extends MFRuntimeException
{
    public ConnectTimeoutException(String message)
    {
        super(message);
    }
}
