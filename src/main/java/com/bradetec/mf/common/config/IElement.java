package com.bradetec.mf.common.config;

/**
 * An element with its top-level attribute set.
 */
public interface IElement extends IBasicElement
{
    IAttributeSet getAttributes();
}
