/*
 * Declares the client side of a Management Framework connection. A client connects within a
 * timeout and then sends requests to a target, either synchronously with an optional role and
 * timeout, or one-way. It can also subscribe for directed notifications and register listeners for
 * connection changes, exceptions, late replies and retry decisions.
 */
package com.bradetec.mf.comm;

import com.bradetec.mf.common.IConsumer;

import java.util.Map;

/**
 * A client connection to the Management Framework.
 */
public interface IConnectorClient
{
    void connect(Map connectionProps, long timeout) throws Exception;

    boolean isConnected();

    Object invoke(String commsType, String target, String operation, Object[] parms, String[] parmTypes) throws Exception;

    Object invoke(String commsType, String target, String operation, Object[] parms, String[] parmTypes, long timeout) throws Exception;

    Object invoke(String commsType, String target, String operation, Object[] parms, String[] parmTypes, String role) throws Exception;

    Object invoke(String commsType, String target, String operation, Object[] parms, String[] parmTypes, String role, long timeout) throws Exception;

    void invokeOneway(String commsType, String target, String operation, Object[] parms, String[] parmTypes, long timeout) throws Exception;

    /**
     * Closing the returned IConsumer stops delivery to this listener.
     */
    IConsumer addDirectedNotificationListener(INotificationListener listener);

    void setConnectionListener(IConnectionListener listener);

    void setExceptionListener(IExceptionListener listener);

    void setOrphanedReplyListener(IOrphanedReplyListener listener);

    void registerRetryCallback(IRetryCallback listener);

    void close();
}
