/*
 * Thrown by lockReleaseNotification when the notified lock is not among this host's locks in
 * RESOURCE_LOCKS.
 */
package com.hp.ov.activator.resmgr.exception;

public class RMLockNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RMLockNotFoundException(String message)
    {
        super(message);
    }
}
