/*
 * A PoolingException that FailureManagementConnectionFactoryWrapper throws for a failed, timed-out
 * or interrupted factory call, with that failure as its cause.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class ManagedFailureException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public ManagedFailureException(Throwable cause)
    {
        super(cause);
    }

    public ManagedFailureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
