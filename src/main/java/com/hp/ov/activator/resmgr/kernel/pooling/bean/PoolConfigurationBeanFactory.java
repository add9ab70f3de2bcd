package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;

public class PoolConfigurationBeanFactory
{
    public PoolConfigurationBeanFactory(SimpleLogger logger) { }

    public PoolConfigurationBean createBean(PoolConfigurationDescriptor descriptor) { throw new UnsupportedOperationException("issue 6: connection pools"); }
}
