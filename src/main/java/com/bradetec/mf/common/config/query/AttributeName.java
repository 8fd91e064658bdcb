package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * The path of an attribute inside an element: String components name attributes of a set,
 * Integer components index items of a list.
 */
public final class AttributeName implements Serializable
{
    private Object[] m_components;

    public AttributeName(Object[] components)
    {
        m_components = (Object[]) components.clone();
    }

    public int getComponentCount()
    {
        return m_components.length;
    }

    public Object getComponent(int index)
    {
        return m_components[index];
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_components.length; i++)
            sb.append(m_components[i] instanceof Integer ? "[" + m_components[i] + "]" : "." + m_components[i]);
        return sb.toString();
    }
}
