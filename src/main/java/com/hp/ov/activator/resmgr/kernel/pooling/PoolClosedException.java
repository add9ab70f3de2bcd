package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolClosedException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolClosedException()
    {
        super();
    }

    public PoolClosedException(String message)
    {
        super(message);
    }

    public PoolClosedException(Throwable cause)
    {
        super(cause);
    }

    public PoolClosedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
