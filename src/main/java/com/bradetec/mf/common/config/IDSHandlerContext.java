package com.bradetec.mf.common.config;

/**
 * What the configuration data store manager hands to a data-store handler through setDSContext.
 */
public interface IDSHandlerContext
{
}
