package com.bradetec.mf.common.dirconfig;

/**
 * Raised when an element is written with a version other than the stored one, or is created
 * under a name that is already taken.
 */
public class VersionOutofSyncException extends DirectoryServiceException
{
    public VersionOutofSyncException(String message)
    {
        super(message);
    }
}
