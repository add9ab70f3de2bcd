/*
 * A PoolingException subtype that can carry a message, an underlying cause, or both, each passed
 * unchanged to the matching superclass constructor.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class RemoteObjectException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public RemoteObjectException(String message)
    {
        super(message);
    }

    public RemoteObjectException(Throwable cause)
    {
        super(cause);
    }

    public RemoteObjectException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
