package com.bradetec.mf.common.config;

import java.util.ArrayList;

/**
 * Items by index: atomic values, attribute sets and attribute lists.
 */
public interface IAttributeList extends ITypeCollection
{
    /**
     * @return a copy of the items in order
     */
    ArrayList getItems();

    int getCount();

    void addObjectItem(Object item);

    IAttributeSet addNewAttributeSetItem();

    IAttributeSet addNewAttributeSetItem(IAttributeSetType type);

    IAttributeList addNewAttributeListItem();

    /**
     * Removes the item at index; the items after it move down by one.
     */
    void deleteAttributeItem(int index);
}
