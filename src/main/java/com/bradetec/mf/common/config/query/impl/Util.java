package com.bradetec.mf.common.config.query.impl;

import com.bradetec.mf.common.config.query.AttributeName;

public final class Util
{
    private Util()
    {
    }

    /**
     * @return the name without its first component; an empty name stays empty
     */
    public static AttributeName removeFirstComponent(AttributeName name)
    {
        int count = name.getComponentCount();
        Object[] rest = new Object[count == 0 ? 0 : count - 1];
        for (int i = 0; i < rest.length; i++)
            rest[i] = name.getComponent(i + 1);
        return new AttributeName(rest);
    }
}
