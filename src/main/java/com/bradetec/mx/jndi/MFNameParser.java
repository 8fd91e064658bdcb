/*
 * A single shared parser that turns strings into CompoundNames split on '/' left to right, and
 * joins a Name's components back with '/'.
 */
package com.bradetec.mx.jndi;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses the '/'-separated names of the MF JNDI context, for example "/_MFContext/a/b".
 */
public final class MFNameParser implements NameParser
{
    private static final MFNameParser INSTANCE = new MFNameParser();

    /**
     * Shared by every parse call and filled once by the static block below.
     */
    private static final Properties SYNTAX = new Properties();
    static
    {
        SYNTAX.put("jndi.syntax.direction", "left_to_right");
        SYNTAX.put("jndi.syntax.separator", "/");
    }

    private MFNameParser()
    {
    }

    public static MFNameParser getInstance()
    {
        return INSTANCE;
    }

    public Name parse(String name) throws NamingException
    {
        return new CompoundName(name, SYNTAX);
    }

    /**
     * @return the components of the name joined by '/'
     */
    public String convertToString(Name name)
    {
        StringBuffer sb = new StringBuffer();
        // Separators go only between components, so components a and b give "a/b" with no leading
        // '/'.
        for (int i = 0; i < name.size(); i++)
        {
            if (i > 0)
                sb.append('/');
            sb.append(name.get(i));
        }
        return sb.toString();
    }
}
