package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolAlreadyCreatedException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolAlreadyCreatedException()
    {
        super();
    }

    public PoolAlreadyCreatedException(String message)
    {
        super(message);
    }

    public PoolAlreadyCreatedException(Throwable cause)
    {
        super(cause);
    }

    public PoolAlreadyCreatedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
