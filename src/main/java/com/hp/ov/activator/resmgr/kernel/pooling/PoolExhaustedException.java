/*
 * A message-less PoolingException that Pool.borrow declares when no connection comes within the
 * borrowing timeout.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolExhaustedException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolExhaustedException()
    {
        super();
    }
}
