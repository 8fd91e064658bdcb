/*
 * Callback through which a connector client reports exceptions to its user.
 */
package com.bradetec.mf.comm;

public interface IExceptionListener
{
    void onException(Exception e);
}
