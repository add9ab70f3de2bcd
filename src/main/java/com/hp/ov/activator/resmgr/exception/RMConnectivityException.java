/*
 * A checked exception with no message, a message, or a message and cause; ResMgr's lock and pool
 * methods declare it, and changePriority turns it into an SQLException.
 */
package com.hp.ov.activator.resmgr.exception;

public class RMConnectivityException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RMConnectivityException()
    {
        super();
    }

    public RMConnectivityException(String message)
    {
        super(message);
    }

    public RMConnectivityException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
