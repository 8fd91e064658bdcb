/*
 * Identity of a directory entry, holding only the full name it was created with.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.dirconfig.IDirIdentity;

public final class DirIdentity implements IDirIdentity
{
    private String m_name;

    public DirIdentity(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }
}
