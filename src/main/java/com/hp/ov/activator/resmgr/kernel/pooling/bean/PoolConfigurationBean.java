package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A pool configuration seen as a map from field id to value, so that two configurations can be
 * compared field by field (Helper.Maps.compare). The providers are not a field: they are compared
 * one by one through their own beans.
 */
public class PoolConfigurationBean extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * The field ids of a kind of bean.
     */
    public static class Definition
    {
        private final List<String> fieldIds;

        public Definition(String... fieldIds)
        {
            this.fieldIds = Collections.unmodifiableList(Arrays.asList(fieldIds));
        }

        public Collection<String> getFieldIds()
        {
            return fieldIds;
        }
    }

    public static final Definition BEAN_DEFINITION = new Definition("PoolID", "PluginName", "BorrowingTimeout");

    private final PoolConfigurationDescriptor wrapped;

    public PoolConfigurationBean(PoolConfigurationDescriptor wrapped)
    {
        this.wrapped = wrapped;
        put("PoolID", wrapped.getPoolID());
        put("PluginName", wrapped.getPluginName());
        put("BorrowingTimeout", wrapped.getBorrowingTimeout());
    }

    public PoolConfigurationDescriptor getWrapped()
    {
        return wrapped;
    }

    public List<PoolConnectionProviderConfigurationDescriptor> getConnectionProviderConfigurations()
    {
        return wrapped.getConnectionProviderConfigurations();
    }
}
