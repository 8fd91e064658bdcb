package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * A notification delivered to an INotificationListener; it travels serialized.
 */
public interface INotification extends Serializable
{
}
