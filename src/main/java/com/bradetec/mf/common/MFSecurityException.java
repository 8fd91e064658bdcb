package com.bradetec.mf.common;

/**
 * Raised when the broker refuses the user or the operation; the linked exception is the
 * broker's own.
 */
public class MFSecurityException extends Exception
{
    private Exception m_linkedException;

    public MFSecurityException(String message)
    {
        super(message);
    }

    public Exception getLinkedException()
    {
        return m_linkedException;
    }

    public void setLinkedException(Exception linkedException)
    {
        m_linkedException = linkedException;
    }
}
