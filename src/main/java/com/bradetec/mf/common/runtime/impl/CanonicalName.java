/*
 * Splits a canonical name into domain, container and component, and rebuilds the same form from
 * them.
 */
package com.bradetec.mf.common.runtime.impl;

/**
 * A management target of the form "domain.container:ID=component", for example
 * "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE". The domain ends at the first '.'.
 */
public final class CanonicalName
{
    private static final String ID_PREFIX = "ID=";

    private String m_domainName;
    private String m_containerName;
    private String m_componentName;

    /**
     * @throws IllegalArgumentException if the name is not of that form
     */
    public CanonicalName(String canonicalName)
    {
        // The domain ends at the first '.' and the container at the first ':' after it; for
        // "D.C:ID=X", dot is 1 and colon is 3.
        int dot = canonicalName == null ? -1 : canonicalName.indexOf('.');
        int colon = dot < 0 ? -1 : canonicalName.indexOf(':', dot);
        // Rejects an empty domain, an empty container, a missing "ID=" after the colon and an
        // empty component.
        if (dot <= 0 || colon <= dot + 1 || !canonicalName.startsWith(ID_PREFIX, colon + 1)
            || canonicalName.length() == colon + 1 + ID_PREFIX.length())
        {
            throw new IllegalArgumentException("Invalid canonical name: " + canonicalName);
        }
        m_domainName = canonicalName.substring(0, dot);
        m_containerName = canonicalName.substring(dot + 1, colon);
        // Everything after "ID=" is the component, so any later '.' or ':' stays part of it.
        m_componentName = canonicalName.substring(colon + 1 + ID_PREFIX.length());
    }

    public String getDomainName()
    {
        return m_domainName;
    }

    public String getContainerName()
    {
        return m_containerName;
    }

    public String getComponentName()
    {
        return m_componentName;
    }

    public String getCanonicalName()
    {
        return m_domainName + '.' + m_containerName + ':' + ID_PREFIX + m_componentName;
    }

    public String toString()
    {
        return getCanonicalName();
    }
}
