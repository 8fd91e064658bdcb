package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;

/**
 * The changed state of a stored element, as Element.doneUpdate returns it.
 */
final class DeltaElement extends Element implements IDeltaDirElement
{
    DeltaElement(IElementIdentity identity, AttributeSet attributes)
    {
        super(identity, attributes);
    }
}
