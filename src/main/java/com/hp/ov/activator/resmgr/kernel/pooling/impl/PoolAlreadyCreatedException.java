/*
 * A PoolingException with a message, thrown when RM_POOLS already holds the pool's ID or this node
 * already has an instance.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolAlreadyCreatedException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolAlreadyCreatedException(String message)
    {
        super(message);
    }
}
