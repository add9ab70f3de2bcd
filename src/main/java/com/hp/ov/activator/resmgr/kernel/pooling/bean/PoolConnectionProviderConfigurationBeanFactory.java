package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;

import java.util.List;
import java.util.Map;

public class PoolConnectionProviderConfigurationBeanFactory
{
    public PoolConnectionProviderConfigurationBeanFactory(SimpleLogger logger) { }

    public Map<String, PoolConnectionProviderConfigurationBean> createBeans(List<PoolConnectionProviderConfigurationDescriptor> descriptors) { throw new UnsupportedOperationException("issue 6: connection pools"); }
}
