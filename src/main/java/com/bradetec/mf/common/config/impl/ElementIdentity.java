/*
 * Holds an element's name, type, release version and numeric version, set once by the constructor
 * and only read back through the getters.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;

final class ElementIdentity implements IElementIdentity
{
    private String m_name;
    private String m_type;
    private String m_releaseVersion;
    private long m_version;

    /**
     * Package-private, so only code in this package creates instances; values are stored as given,
     * nulls included.
     */
    ElementIdentity(String name, String type, String releaseVersion, long version)
    {
        m_name = name;
        m_type = type;
        m_releaseVersion = releaseVersion;
        m_version = version;
    }

    public String getName()
    {
        return m_name;
    }

    public String getType()
    {
        return m_type;
    }

    public String getReleaseVersion()
    {
        return m_releaseVersion;
    }

    public long getVersion()
    {
        return m_version;
    }
}
