/*
 * Callback that receives each notification together with a handback object.
 */
package com.bradetec.mf.comm;

import com.bradetec.mf.common.runtime.INotification;

public interface INotificationListener
{
    void handleNotification(INotification notification, Object handback);
}
