/*
 * Thrown by lockReleaseNotification while the resource manager is suspended, so the notification
 * is refused.
 */
package com.hp.ov.activator.resmgr.exception;

public class RMSuspendedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RMSuspendedException(String message)
    {
        super(message);
    }
}
