package com.bradetec.mf.common.dirconfig;

/**
 * Raised by the Directory Service and its data-store handlers for a request that cannot be met.
 */
public class DirectoryServiceException extends Exception
{
    public DirectoryServiceException(String message)
    {
        super(message);
    }
}
