package com.bradetec.mf.common.view;

/**
 * A listener that a data-store handler takes through subscribe, to be told of naming changes.
 */
public interface INamingListener
{
}
