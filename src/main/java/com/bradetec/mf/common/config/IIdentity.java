package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * The identity of a named entry: an element or a directory.
 */
public interface IIdentity extends Serializable
{
    /**
     * @return the full name, for example "/_MFContext/obj"
     */
    String getName();
}
