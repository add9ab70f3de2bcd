package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;

/**
 * Makes the bean of a pool configuration.
 */
public class PoolConfigurationBeanFactory
{
    /**
     * @param logger unused: a pool configuration has nothing to warn about
     */
    public PoolConfigurationBeanFactory(SimpleLogger logger)
    {
    }

    /**
     * @return the bean, or null for no configuration (a pool has none before its first one)
     */
    public PoolConfigurationBean createBean(PoolConfigurationDescriptor descriptor)
    {
        return descriptor == null ? null : new PoolConfigurationBean(descriptor);
    }
}
