package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolNotFoundException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolNotFoundException()
    {
        super();
    }

    public PoolNotFoundException(String message)
    {
        super(message);
    }

    public PoolNotFoundException(Throwable cause)
    {
        super(cause);
    }

    public PoolNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
