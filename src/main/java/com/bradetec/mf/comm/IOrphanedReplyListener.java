package com.bradetec.mf.comm;

/**
 * Hears replies that arrive after their request was given up.
 */
public interface IOrphanedReplyListener
{
    void onSuccess(String target, String operation, Object reply, long requestTime, long completeTime);

    void onFailure(String target, String operation, Exception e, long requestTime, long completeTime);
}
