/*
 * A message-only PoolingException subtype, declared by PARContext.getPool as the failure of its
 * pool lookup.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class PoolNotFoundException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolNotFoundException(String message)
    {
        super(message);
    }
}
