package com.bradetec.mx.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that resolves classes through a given class loader first, and through the
 * default resolution when that loader does not know them.
 */
public class LoaderInputStream extends ObjectInputStream
{
    private ClassLoader m_loader;

    public LoaderInputStream(InputStream in, ClassLoader loader) throws IOException
    {
        super(in);
        m_loader = loader;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        try
        {
            return Class.forName(desc.getName(), false, m_loader);
        }
        catch (ClassNotFoundException e)
        {
            return super.resolveClass(desc);
        }
    }
}
