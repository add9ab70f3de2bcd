/*
 * A PoolingException subtype with no state of its own; it carries only the given message.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolNotCreatedException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolNotCreatedException(String message)
    {
        super(message);
    }
}
