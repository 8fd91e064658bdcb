package com.bradetec.mf.common;

/**
 * Raised when an attempt to connect is interrupted.
 */
public class MFConnectAbortedException extends Exception
{
    public MFConnectAbortedException(String message)
    {
        super(message);
    }
}
