/*
 * A shared zero-length String array for empty results.
 */
package com.bradetec.mx.util;

public interface IEmptyArray
{
    String[] EMPTY_STRING_ARRAY = new String[0];
}
