package com.bradetec.mf.comm;

public interface IConnectionListener
{
    /**
     * The connection failed for good and was closed.
     */
    void onFailure(Exception e);

    /**
     * The connection was lost and made again.
     * @param name the broker URL reconnected to
     */
    void onReconnect(String name);

    /**
     * The connection was lost; an attempt to reconnect follows.
     */
    void onDisconnect();
}
