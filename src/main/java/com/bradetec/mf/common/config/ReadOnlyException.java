package com.bradetec.mf.common.config;

/**
 * Raised on an attempt to change configuration that may only be read.
 */
public class ReadOnlyException extends ConfigException
{
    public ReadOnlyException(String message)
    {
        super(message);
    }
}
