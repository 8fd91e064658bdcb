/*
 * Names an attribute set type and lists the attribute names its sets carry.
 */
package com.bradetec.mf.common.config;

import java.io.Serializable;

public interface IAttributeSetType extends Serializable
{
    String getName();

    String[] getAttributeNames();

    void addAttributeName(String attributeName);
}
