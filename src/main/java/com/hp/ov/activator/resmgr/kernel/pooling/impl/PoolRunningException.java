/*
 * A PoolingException subtype that keeps no state beyond the message handed to its single
 * constructor.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolRunningException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolRunningException(String message)
    {
        super(message);
    }
}
