package com.bradetec.mf.comm.jms;

import com.bradetec.mf.common.runtime.IStateListener;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Keeps the state of a management connection and reports each change, and each failed attempt
 * at one, to the registered state listeners.
 */
public final class ConnectionStateManager
{
    public static final short DISCONNECTED = 0;
    public static final short CONNECTED = 1;
    public static final short CLOSED = 2;

    private short m_state = DISCONNECTED;
    private Hashtable m_listeners = new Hashtable();

    /**
     * Registers the listener under name, replacing a listener of the same name.
     */
    public void registerStateListener(IStateListener listener, String name)
    {
        m_listeners.put(name, listener);
    }

    /**
     * @param name the name the asking party registered under; every party sees the same state
     * @return the current state
     */
    public short getState(String name)
    {
        return m_state;
    }

    /**
     * An attempt to move to newState begins.
     */
    public synchronized void stateChanging(short newState)
    {
        IStateListener[] listeners = listeners();
        for (int i = 0; i < listeners.length; i++)
            listeners[i].stateChanging(m_state, newState);
    }

    /**
     * The state is now newState.
     */
    public synchronized void stateChanged(short newState)
    {
        short oldState = m_state;
        m_state = newState;
        IStateListener[] listeners = listeners();
        for (int i = 0; i < listeners.length; i++)
            listeners[i].stateChanged(oldState, newState);
    }

    /**
     * The attempt to move to newState failed; the state stays.
     */
    public synchronized void stateChangeFailed(short newState)
    {
        IStateListener[] listeners = listeners();
        for (int i = 0; i < listeners.length; i++)
            listeners[i].stateChangeFailed(m_state, newState);
    }

    private IStateListener[] listeners()
    {
        ArrayList list = new ArrayList(m_listeners.values());
        return (IStateListener[]) list.toArray(new IStateListener[list.size()]);
    }
}
