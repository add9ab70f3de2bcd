/*
 * A PoolingException with a message, which Pool's borrow, suspend and resume declare for a closed
 * pool.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolClosedException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolClosedException(String message)
    {
        super(message);
    }
}
