package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.pooling.PoolingException;

public class NotBorrowedObjectException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public NotBorrowedObjectException()
    {
        super();
    }

    public NotBorrowedObjectException(String message)
    {
        super(message);
    }

    public NotBorrowedObjectException(Throwable cause)
    {
        super(cause);
    }

    public NotBorrowedObjectException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
