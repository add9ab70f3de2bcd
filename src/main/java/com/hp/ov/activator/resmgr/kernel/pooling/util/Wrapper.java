package com.hp.ov.activator.resmgr.kernel.pooling.util;

/**
 * An object that wraps another and can hand out the wrapped one by type.
 */
public interface Wrapper
{
    /**
     * @return this object or the one it wraps, whichever is of the given type
     * @throws Exception when neither is (WrappingException)
     */
    public <T> T unwrap(Class<T> iface) throws Exception;
}
