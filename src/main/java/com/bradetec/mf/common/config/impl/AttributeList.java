/*
 * Keeps a configuration list's items in insertion order in a single ArrayList that holds atomic
 * values, nested sets and nested lists alike. Each add method creates a nested container, appends
 * it and returns it, so the caller fills it in place.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;

import java.util.ArrayList;

final class AttributeList extends TypeCollection implements IAttributeList
{
    private ArrayList m_items = new ArrayList();

    public ArrayList getItems()
    {
        // Shallow copy: adding to or removing from the result leaves this list unchanged, but
        // nested sets and lists are shared.
        return new ArrayList(m_items);
    }

    public int getCount()
    {
        return m_items.size();
    }

    public void addObjectItem(Object item)
    {
        m_items.add(item);
    }

    public IAttributeSet addNewAttributeSetItem()
    {
        // A null type gives an untyped set, whose getTypeName returns null.
        return addNewAttributeSetItem(null);
    }

    public IAttributeSet addNewAttributeSetItem(IAttributeSetType type)
    {
        AttributeSet set = new AttributeSet(type);
        m_items.add(set);
        return set;
    }

    public IAttributeList addNewAttributeListItem()
    {
        AttributeList list = new AttributeList();
        m_items.add(list);
        return list;
    }

    public void deleteAttributeItem(int index)
    {
        // ArrayList.remove throws IndexOutOfBoundsException for an index outside 0 to
        // getCount()-1.
        m_items.remove(index);
    }
}
