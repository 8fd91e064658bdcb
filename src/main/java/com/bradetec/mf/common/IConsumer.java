package com.bradetec.mf.common;

/**
 * A subscription; closing it stops the delivery to its listener.
 */
public interface IConsumer
{
    void close();
}
