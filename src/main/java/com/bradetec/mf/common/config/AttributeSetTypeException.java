package com.bradetec.mf.common.config;

/**
 * Raised when an attribute set type cannot be defined or used.
 */
public class AttributeSetTypeException extends ConfigException
{
    public AttributeSetTypeException(String message)
    {
        super(message);
    }
}
