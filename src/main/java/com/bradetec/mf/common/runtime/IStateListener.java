/*
 * Callbacks around a state change, given the old and new state codes.
 */
package com.bradetec.mf.common.runtime;

public interface IStateListener
{
    void stateChanging(short oldState, short newState);

    void stateChanged(short oldState, short newState);

    void stateChangeFailed(short oldState, short newState);
}
