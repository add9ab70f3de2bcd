package com.hp.ov.activator.pooling.data;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of a pool: its id, the PAR plug-in that provides the connection factories, the
 * borrowing timeout in milliseconds and its connection providers.
 */
public class PoolConfigurationDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    private PoolID poolID;
    private String pluginName;
    private Long borrowingTimeout;
    private List<PoolConnectionProviderConfigurationDescriptor> connectionProviderConfigurations = new ArrayList<PoolConnectionProviderConfigurationDescriptor>();

    public PoolConfigurationDescriptor()
    {
    }

    public PoolConfigurationDescriptor(PoolConfigurationDescriptor other)
    {
        this.poolID = other.poolID;
        this.pluginName = other.pluginName;
        this.borrowingTimeout = other.borrowingTimeout;
        for (PoolConnectionProviderConfigurationDescriptor provider : other.connectionProviderConfigurations)
            this.connectionProviderConfigurations.add(new PoolConnectionProviderConfigurationDescriptor(provider));
    }

    public PoolID getPoolID()
    {
        return poolID;
    }

    public void setPoolID(PoolID poolID)
    {
        this.poolID = poolID;
    }

    public String getPluginName()
    {
        return pluginName;
    }

    public void setPluginName(String pluginName)
    {
        this.pluginName = pluginName;
    }

    public Long getBorrowingTimeout()
    {
        return borrowingTimeout;
    }

    public void setBorrowingTimeout(Long borrowingTimeout)
    {
        this.borrowingTimeout = borrowingTimeout;
    }

    public List<PoolConnectionProviderConfigurationDescriptor> getConnectionProviderConfigurations()
    {
        return connectionProviderConfigurations;
    }

    public void setConnectionProviderConfigurations(List<PoolConnectionProviderConfigurationDescriptor> connectionProviderConfigurations)
    {
        this.connectionProviderConfigurations = connectionProviderConfigurations;
    }

    /**
     * Checks the fields; the exception names the first bad one.
     */
    public void validate() throws PoolInvalidConfigurationException
    {
        throw new UnsupportedOperationException("issue 6: connection pools");
    }
}
