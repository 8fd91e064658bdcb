package com.bradetec.mf.common;

/**
 * Returned by a service that is not in its active state, so that the request is tried again or
 * given up.
 */
public class MFServiceNotActiveException extends MFRuntimeException
{
    public MFServiceNotActiveException(String message)
    {
        super(message);
    }
}
