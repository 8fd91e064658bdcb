package com.bradetec.mf.comm;

public interface IRetryCallback
{
    /**
     * Asked when a synchronous request failed.
     * @param target the target of the request
     * @param connectionURLs the broker URLs in use
     * @param reason why the request failed
     * @param possibleActions the actions that may be returned
     * @return 0 to give the request up, 1 to try it again
     */
    short onRequestFailure(String target, String connectionURLs, Exception reason, short[] possibleActions);
}
