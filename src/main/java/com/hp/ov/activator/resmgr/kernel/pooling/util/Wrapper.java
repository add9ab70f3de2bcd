package com.hp.ov.activator.resmgr.kernel.pooling.util;

/**
 * An object that wraps another and can hand out the wrapped one by type.
 */
public interface Wrapper
{
    public <T> T unwrap(Class<T> iface) throws Exception;
}
