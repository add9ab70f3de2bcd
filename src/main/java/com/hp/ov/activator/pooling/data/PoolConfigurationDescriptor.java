package com.hp.ov.activator.pooling.data;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    /**
     * Checks the fields: the pool id and the borrowing timeout are given, the timeout is not
     * negative; each provider has a name of its own, a maxConnections and no negative timeout.
     * Whether the providers' factories can be had is the pool's check, not this one.
     *
     * @throws PoolInvalidConfigurationException naming the first bad field, e.g. "borrowingTimeout"
     * or "provider db1: creationTOut"
     */
    public void validate() throws PoolInvalidConfigurationException
    {
        if (poolID == null || poolID.getName() == null || poolID.getName().length() == 0)
            throw invalid("poolID");
        if (borrowingTimeout == null || borrowingTimeout < 0)
            throw invalid("borrowingTimeout");
        Set<String> names = new HashSet<String>();
        for (PoolConnectionProviderConfigurationDescriptor provider : connectionProviderConfigurations)
        {
            if (provider.getName() == null || provider.getName().length() == 0 || !names.add(provider.getName()))
                throw invalid("provider " + provider.getName() + ": name");
            if (provider.getMaxConnections() == null)
                throw invalid("provider " + provider.getName() + ": maxConnections");
            Long[] timeouts = {provider.getInitTOut(), provider.getCreationTOut(), provider.getVerificationTOut(), provider.getCleanDestructionTOut(), provider.getForcedDestructionTOut(),
                    provider.getIdleConnTimeout(), provider.getInUseConnTimeout(), provider.getCleanupDelay()};
            String[] fields = {"initTOut", "creationTOut", "verificationTOut", "cleanDestructionTOut", "forcedDestructionTOut", "idleConnTimeout", "inUseConnTimeout", "cleanupDelay"};
            for (int i = 0; i < timeouts.length; i++)
            {
                if (timeouts[i] != null && timeouts[i] < 0)
                    throw invalid("provider " + provider.getName() + ": " + fields[i]);
            }
        }
    }

    private static PoolInvalidConfigurationException invalid(String field)
    {
        return new PoolInvalidConfigurationException(MessageFormat.format(MsgHandler.getString("654", "Invalid pool configuration: {0}"), field));
    }
}
