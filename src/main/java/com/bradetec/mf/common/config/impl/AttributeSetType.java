/*
 * Holds a type name and the ordered attribute names of its sets, without duplicates.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSetType;

import java.util.ArrayList;

/**
 * A named type of attribute set: the attribute names its sets have.
 */
final class AttributeSetType implements IAttributeSetType
{
    private String m_name;
    private ArrayList m_attributeNames = new ArrayList();

    AttributeSetType(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public String[] getAttributeNames()
    {
        // Returns a fresh array in the order the names were first added.
        return (String[]) m_attributeNames.toArray(new String[m_attributeNames.size()]);
    }

    public void addAttributeName(String attributeName)
    {
        // contains compares with equals, so adding "x" twice keeps one entry; each add scans the
        // whole list.
        if (!m_attributeNames.contains(attributeName))
            m_attributeNames.add(attributeName);
    }
}
