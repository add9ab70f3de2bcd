/*
 * A PoolingException with a message, which Pool.setConfiguration and
 * PoolManager.setPoolConfiguration declare for a change the running pool refuses.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolIllegalConfigurationChangeException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolIllegalConfigurationChangeException(String message)
    {
        super(message);
    }
}
