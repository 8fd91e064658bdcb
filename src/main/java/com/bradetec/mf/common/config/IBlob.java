package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * A binary object attached to an element in a data store. Its content is a contract between a
 * handler and its manager.
 */
public interface IBlob extends Serializable
{
}
