/*
 * Thrown by lockReleaseNotification when no waiting thread matches the notified thread name or
 * job.
 */
package com.hp.ov.activator.resmgr.exception;

public class RMThreadNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RMThreadNotFoundException(String message)
    {
        super(message);
    }
}
