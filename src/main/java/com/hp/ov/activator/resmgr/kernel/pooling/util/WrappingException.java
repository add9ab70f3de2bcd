/*
 * A message-only PoolingException subtype, the failure type the Wrapper contract names for unwrap.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import com.hp.ov.activator.pooling.PoolingException;

public class WrappingException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public WrappingException(String message)
    {
        super(message);
    }
}
