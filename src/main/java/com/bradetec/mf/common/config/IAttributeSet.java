package com.bradetec.mf.common.config;

import java.util.HashMap;

/**
 * Named attributes: atomic values (String, Integer, Long, Boolean, byte[]...), nested attribute
 * sets and attribute lists.
 */
public interface IAttributeSet extends ITypeCollection
{
    /**
     * @return the name of this set's type, or null for an untyped set
     */
    String getTypeName();

    /**
     * @return a copy of the name to value map
     */
    HashMap getAttributes();

    /**
     * @return the value, set or list of that name, or null
     */
    Object getAttribute(String name);

    void setObjectAttribute(String name, Object value);

    void setStringAttribute(String name, String value);

    void setBytesAttribute(String name, byte[] value);

    /**
     * Creates an empty set under name, replacing what was there.
     * @param type the type of the new set, or null
     */
    IAttributeSet createAttributeSet(String name, IAttributeSetType type);

    /**
     * Creates an empty list under name, replacing what was there.
     */
    IAttributeList createAttributeList(String name);

    /**
     * Removes the attribute and marks its name deleted.
     */
    void deleteAttribute(String name);

    /**
     * @return the names deleted from this set and not set again since
     */
    String[] mergeUtilHint_getAttributesMarkedDeleted();
}
