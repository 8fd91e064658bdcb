package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * Holds the attribute set types defined for the sets created inside it.
 */
public interface ITypeCollection extends Serializable
{
    IAttributeSetType createAttributeSetType(String typeName) throws AttributeSetTypeException;

    /**
     * @return the type of that name, or null
     */
    IAttributeSetType getAttributeSetType(String typeName);

    String[] getAllTypeNames();

    /**
     * @return true when both define the same type names with the same attribute names
     */
    boolean typesEqual(ITypeCollection other);
}
