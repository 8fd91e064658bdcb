/*
 * Integer logging levels from 0 to 7, each matching the LEVEL_TEXT entry at the same index.
 */
package com.bradetec.mf.common.runtime;

/**
 * Logging levels; LEVEL_TEXT is indexed by level.
 */
public final class Level
{
    public static final int UNKNOWN = 0;
    public static final int SEVERE = 1;
    public static final int ERROR = 2;
    public static final int WARNING = 3;
    public static final int INFO = 4;
    public static final int CONFIG = 5;
    public static final int DEBUG = 6;
    public static final int TRACE = 7;

    /**
     * Entries must follow the order of the constants, for example LEVEL_TEXT[WARNING] is
     * "WARNING".
     */
    public static final String[] LEVEL_TEXT =
        { "UNKNOWN", "SEVERE", "ERROR", "WARNING", "INFO", "CONFIG", "DEBUG", "TRACE" };

    private Level()
    {
    }
}
