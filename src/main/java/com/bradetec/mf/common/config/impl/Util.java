package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;

import java.util.Arrays;

public final class Util
{
    private Util()
    {
    }

    /**
     * @return true when neither value is an attribute set or list and both are equal; byte arrays
     * are compared by content, and two nulls are equal
     */
    public static boolean atomicAndEqual(Object a, Object b)
    {
        if (a instanceof IAttributeSet || a instanceof IAttributeList
            || b instanceof IAttributeSet || b instanceof IAttributeList)
            return false;
        if (a instanceof byte[] && b instanceof byte[])
            return Arrays.equals((byte[]) a, (byte[]) b);
        return a == null ? b == null : a.equals(b);
    }
}
