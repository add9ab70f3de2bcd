/*
 * Wraps a provider's configuration descriptor both as a map of its twelve fields, for comparison,
 * and as typed getters for the pool. The map entries are taken once in the constructor, while the
 * getters read the descriptor on each call, so a later change to the descriptor shows in the
 * getters but not in the map.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;

import java.util.HashMap;

/**
 * A connection provider's configuration seen as a map from field id to value. Its default key is
 * the provider name, which identifies the provider within its pool. The timeout getters unbox: the
 * pool manager has filled in the defaults before a pool sees a configuration.
 */
public class PoolConnectionProviderConfigurationBean extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * These ids must be exactly the keys the constructor puts, or a field-by-field comparison
     * would miss or invent a field.
     */
    public static final PoolConfigurationBean.Definition BEAN_DEFINITION = new PoolConfigurationBean.Definition("Name", "ConnectionFactory", "ProviderParameters", "MaxConnections", "InitTOut", "CreationTOut",
            "VerificationTOut", "CleanDestructionTOut", "ForcedDestructionTOut", "IdleConnTimeout", "InUseConnTimeout", "CleanupDelay");

    private final PoolConnectionProviderConfigurationDescriptor wrapped;

    public PoolConnectionProviderConfigurationBean(PoolConnectionProviderConfigurationDescriptor wrapped)
    {
        this.wrapped = wrapped;
        put("Name", wrapped.getName());
        put("ConnectionFactory", wrapped.getConnectionFactory());
        put("ProviderParameters", wrapped.getProviderParameters());
        put("MaxConnections", wrapped.getMaxConnections());
        put("InitTOut", wrapped.getInitTOut());
        put("CreationTOut", wrapped.getCreationTOut());
        put("VerificationTOut", wrapped.getVerificationTOut());
        put("CleanDestructionTOut", wrapped.getCleanDestructionTOut());
        put("ForcedDestructionTOut", wrapped.getForcedDestructionTOut());
        put("IdleConnTimeout", wrapped.getIdleConnTimeout());
        put("InUseConnTimeout", wrapped.getInUseConnTimeout());
        put("CleanupDelay", wrapped.getCleanupDelay());
    }

    public PoolConnectionProviderConfigurationDescriptor getWrapped()
    {
        return wrapped;
    }

    /**
     * PoolConnectionProviderConfigurationBeanFactory keys its beans by this name, so a second
     * provider with the same name is dropped.
     */
    public String getDefaultKeyValue()
    {
        return wrapped.getName();
    }

    /**
     * Left boxed, unlike the timeouts: PoolManager.prepare gives MaxConnections no default, so it
     * may be null.
     */
    public Integer getMaxConnections()
    {
        return wrapped.getMaxConnections();
    }

    public String getConnectionFactory()
    {
        return wrapped.getConnectionFactory();
    }

    public String getProviderParameters()
    {
        return wrapped.getProviderParameters();
    }

    /**
     * Unboxing throws NullPointerException on a descriptor that has not been through
     * PoolManager.prepare, which fills in these five timeouts.
     */
    public long getInitTOut()
    {
        return wrapped.getInitTOut();
    }

    public long getCreationTOut()
    {
        return wrapped.getCreationTOut();
    }

    public long getVerificationTOut()
    {
        return wrapped.getVerificationTOut();
    }

    public long getCleanDestructionTOut()
    {
        return wrapped.getCleanDestructionTOut();
    }

    public long getForcedDestructionTOut()
    {
        return wrapped.getForcedDestructionTOut();
    }
}
