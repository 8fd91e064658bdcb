package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;

/**
 * An element kept in the Directory Service.
 */
public interface IDirElement extends IElement
{
    /**
     * Ends the changes made to this element and returns what is sent to the Directory Service:
     * a copy of a new element, or an IDeltaDirElement for an element read from it.
     */
    IBasicElement doneUpdate();
}
