package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PoolConfigurationBean extends HashMap
{
    public static class Definition
    {
        public Collection getFieldIds()
        {
            throw new UnsupportedOperationException("issue 6: connection pools");
        }
    }

    public static final Definition BEAN_DEFINITION = new Definition();

    public PoolConfigurationDescriptor getWrapped()
    {
        throw new UnsupportedOperationException("issue 6: connection pools");
    }

    public List<PoolConnectionProviderConfigurationDescriptor> getConnectionProviderConfigurations()
    {
        throw new UnsupportedOperationException("issue 6: connection pools");
    }
}
