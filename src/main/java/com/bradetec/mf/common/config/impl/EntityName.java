package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * An absolute, '/'-separated name such as "/a1/b1/l1", parsed into its components. Empty
 * components are dropped, so "/a1//b1/" is "/a1/b1", and "/" is the root with no components.
 */
public final class EntityName
{
    private String[] m_components;

    /**
     * @throws ConfigException if the name is null or does not start with '/'
     */
    public EntityName(String name) throws ConfigException
    {
        if (name == null || !name.startsWith("/"))
            throw new ConfigException("Invalid name, it must start with '/': " + name);
        ArrayList components = new ArrayList();
        StringTokenizer st = new StringTokenizer(name, "/");
        while (st.hasMoreTokens())
            components.add(st.nextToken());
        m_components = (String[]) components.toArray(new String[components.size()]);
    }

    public String[] getComponents()
    {
        return (String[]) m_components.clone();
    }

    /**
     * @return the last component, or "" for the root
     */
    public String getBaseName()
    {
        return m_components.length == 0 ? "" : m_components[m_components.length - 1];
    }

    /**
     * @return the name without its last component; "/" for a name with one component or none
     */
    public String getParent()
    {
        return toString(m_components.length - 1);
    }

    public String toString()
    {
        return toString(m_components.length);
    }

    private String toString(int count)
    {
        if (count <= 0)
            return "/";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++)
            sb.append('/').append(m_components[i]);
        return sb.toString();
    }
}
