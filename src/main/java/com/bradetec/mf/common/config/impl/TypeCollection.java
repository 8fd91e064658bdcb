/*
 * Keeps the attribute set types of one set or list, keyed by name in creation order. Two
 * collections are compared by their type names and by the attribute names each type holds.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ITypeCollection;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Arrays;

/**
 * The attribute set types defined in an attribute set or list, by name.
 */
abstract class TypeCollection implements ITypeCollection
{
    /**
     * Insertion-ordered, so getAllTypeNames lists types in the order they were created.
     */
    private LinkedHashMap m_types = new LinkedHashMap();

    /**
     * @throws AttributeSetTypeException if a type of that name is already defined here
     */
    public IAttributeSetType createAttributeSetType(String typeName) throws AttributeSetTypeException
    {
        // A duplicate name is rejected rather than replacing the type, so a type already handed
        // out stays the one stored.
        if (m_types.containsKey(typeName))
            throw new AttributeSetTypeException("Attribute set type already defined: " + typeName);
        AttributeSetType type = new AttributeSetType(typeName);
        m_types.put(typeName, type);
        return type;
    }

    public IAttributeSetType getAttributeSetType(String typeName)
    {
        return typeName == null ? null : (IAttributeSetType) m_types.get(typeName);
    }

    public String[] getAllTypeNames()
    {
        return (String[]) m_types.keySet().toArray(new String[m_types.size()]);
    }

    public boolean typesEqual(ITypeCollection other)
    {
        String[] names = other.getAllTypeNames();
        // Keys are unique, so equal counts plus every name of the other being found here means
        // both hold the same names.
        if (names.length != m_types.size())
            return false;
        for (int i = 0; i < names.length; i++)
        {
            IAttributeSetType mine = getAttributeSetType(names[i]);
            // Attribute names are compared as sets, so order and repeats do not matter; for
            // example, types with a,b and b,a are equal.
            if (mine == null || !new HashSet(Arrays.asList(mine.getAttributeNames())).equals(
                new HashSet(Arrays.asList(other.getAttributeSetType(names[i]).getAttributeNames()))))
                return false;
        }
        return true;
    }
}
