package com.bradetec.mf.common.config;

/**
 * Raised for configuration names and structures that cannot be used.
 */
public class ConfigException extends Exception
{
    public ConfigException(String message)
    {
        super(message);
    }
}
