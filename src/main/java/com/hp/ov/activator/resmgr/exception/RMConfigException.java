/*
 * A checked exception that DatabaseModule's init and reconfigure declare; it carries a message
 * and, optionally, the cause.
 */
package com.hp.ov.activator.resmgr.exception;

public class RMConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RMConfigException(String message)
    {
        super(message);
    }

    public RMConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
