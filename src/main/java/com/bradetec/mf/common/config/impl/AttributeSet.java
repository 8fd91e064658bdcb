/*
 * Maps attribute names to atomic values, nested sets and nested lists. It also remembers deleted
 * names, so a merge can tell a removed attribute from one never set. All setters and both create
 * methods go through setObjectAttribute, which clears a name's deleted mark, and deleteAttribute
 * sets that mark. Only the type's name is kept, not the type object.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;

import java.util.HashMap;
import java.util.LinkedHashSet;

final class AttributeSet extends TypeCollection implements IAttributeSet
{
    private String m_typeName;
    private HashMap m_attributes = new HashMap();
    /**
     * LinkedHashSet keeps names in the order they were deleted and ignores repeated deletes.
     */
    private LinkedHashSet m_deleted = new LinkedHashSet();

    AttributeSet(IAttributeSetType type)
    {
        m_typeName = type == null ? null : type.getName();
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    public HashMap getAttributes()
    {
        // Shallow copy, so nested sets and lists inside it are the live ones.
        return new HashMap(m_attributes);
    }

    public Object getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    public void setObjectAttribute(String name, Object value)
    {
        m_attributes.put(name, value);
        // Setting a name again unmarks it: delete "a", then set "a", and the marked list no longer
        // holds "a".
        m_deleted.remove(name);
    }

    public void setStringAttribute(String name, String value)
    {
        setObjectAttribute(name, value);
    }

    public void setBytesAttribute(String name, byte[] value)
    {
        setObjectAttribute(name, value);
    }

    public IAttributeSet createAttributeSet(String name, IAttributeSetType type)
    {
        AttributeSet set = new AttributeSet(type);
        // Replaces whatever was stored under this name and returns the new empty set to be filled.
        setObjectAttribute(name, set);
        return set;
    }

    public IAttributeList createAttributeList(String name)
    {
        AttributeList list = new AttributeList();
        setObjectAttribute(name, list);
        return list;
    }

    public void deleteAttribute(String name)
    {
        m_attributes.remove(name);
        // The name is marked even when it held no value.
        m_deleted.add(name);
    }

    public String[] mergeUtilHint_getAttributesMarkedDeleted()
    {
        return (String[]) m_deleted.toArray(new String[m_deleted.size()]);
    }
}
