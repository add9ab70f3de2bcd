/*
 * A commons sub-pool PoolingException subtype whose only content is the message it is built with.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.pooling.PoolingException;

public class NotBorrowedObjectException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public NotBorrowedObjectException(String message)
    {
        super(message);
    }
}
