package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;

import java.util.HashMap;

public class PoolConnectionProviderConfigurationBean extends HashMap
{
    public static final PoolConfigurationBean.Definition BEAN_DEFINITION = new PoolConfigurationBean.Definition();

    public PoolConnectionProviderConfigurationDescriptor getWrapped() { throw new UnsupportedOperationException("issue 6: connection pools"); }
    public String getDefaultKeyValue() { throw new UnsupportedOperationException("issue 6: connection pools"); }
    public Integer getMaxConnections() { throw new UnsupportedOperationException("issue 6: connection pools"); }
    public String getConnectionFactory() { throw new UnsupportedOperationException("issue 6: connection pools"); }
    public String getProviderParameters() { throw new UnsupportedOperationException("issue 6: connection pools"); }
    public long getInitTOut() { throw new UnsupportedOperationException("issue 6: connection pools"); }
    public long getCreationTOut() { throw new UnsupportedOperationException("issue 6: connection pools"); }
    public long getVerificationTOut() { throw new UnsupportedOperationException("issue 6: connection pools"); }
    public long getCleanDestructionTOut() { throw new UnsupportedOperationException("issue 6: connection pools"); }
    public long getForcedDestructionTOut() { throw new UnsupportedOperationException("issue 6: connection pools"); }
}
