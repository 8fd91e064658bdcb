package com.bradetec.mf.common.config;

public interface IElementIdentity extends IIdentity
{
    String getType();

    /**
     * @return the release version of the element type, as given when the element was created
     */
    String getReleaseVersion();

    /**
     * @return the stored version: 0 for an element never stored, raised by one on every write
     */
    long getVersion();
}
