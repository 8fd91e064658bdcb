/*
 * Unchecked base exception holding only a message; timeout and service-state exceptions extend it.
 */
package com.bradetec.mf.common;

public class MFRuntimeException extends RuntimeException
{
    public MFRuntimeException(String message)
    {
        super(message);
    }
}
