package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.impl.Element;

public final class ElementFactory
{
    private ElementFactory()
    {
    }

    /**
     * Creates a new, not yet stored element.
     * @param name the full name of the element, for example "/_MFContext/obj"
     * @param type the element type
     * @param releaseVersion the release version of the element type
     */
    public static IDirElement createElement(String name, String type, String releaseVersion)
    {
        return new Element(name, type, releaseVersion);
    }
}
