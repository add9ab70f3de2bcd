/*
 * Holds the settings of one connection provider as nullable boxed values, so an unset field can be
 * told from a set one. PoolConfigurationDescriptor keeps a list of these, copies each through the
 * copy constructor and checks them in validate: a non-empty name unique in the pool, a non-null
 * maxConnections and no negative timeout. The bean has no checks of its own, and its setters
 * accept any value.
 */
package com.hp.ov.activator.pooling.data;

import java.io.Serializable;

/**
 * The configuration of one connection provider of a pool. A null connection factory means the
 * PAR's default one; a negative maxConnections means no limit; a null timeout takes the default of
 * the pool manager's configuration.
 */
public class PoolConnectionProviderConfigurationDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Must be non-empty and unique among the providers of one pool, or validate rejects it, naming
     * this provider.
     */
    private String name;
    /**
     * Null stands for the PAR's default; DeploymentAdapter takes a PAR's default factory from the
     * first entry of its service file.
     */
    private String connectionFactory;
    private String providerParameters;
    /**
     * Boxed so that an unset value shows as null, which validate rejects; unlike the timeouts it
     * has no default to fall back on.
     */
    private Integer maxConnections;
    /**
     * Each of the eight timeouts below may be null; validate rejects only a negative one, so 0
     * passes, and reports it by field name, e.g. "provider db1: initTOut".
     */
    private Long initTOut;
    private Long creationTOut;
    private Long verificationTOut;
    private Long cleanDestructionTOut;
    private Long forcedDestructionTOut;
    private Long idleConnTimeout;
    private Long inUseConnTimeout;
    private Long cleanupDelay;

    public PoolConnectionProviderConfigurationDescriptor()
    {
    }

    /**
     * Copies field by field; each field is a String, Integer or Long, none of which can change, so
     * the copy shares nothing mutable with the original. PoolConfigurationDescriptor's copy
     * constructor uses it to copy its provider list.
     */
    public PoolConnectionProviderConfigurationDescriptor(PoolConnectionProviderConfigurationDescriptor other)
    {
        this.name = other.name;
        this.connectionFactory = other.connectionFactory;
        this.providerParameters = other.providerParameters;
        this.maxConnections = other.maxConnections;
        this.initTOut = other.initTOut;
        this.creationTOut = other.creationTOut;
        this.verificationTOut = other.verificationTOut;
        this.cleanDestructionTOut = other.cleanDestructionTOut;
        this.forcedDestructionTOut = other.forcedDestructionTOut;
        this.idleConnTimeout = other.idleConnTimeout;
        this.inUseConnTimeout = other.inUseConnTimeout;
        this.cleanupDelay = other.cleanupDelay;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getConnectionFactory()
    {
        return connectionFactory;
    }

    public void setConnectionFactory(String connectionFactory)
    {
        this.connectionFactory = connectionFactory;
    }

    public String getProviderParameters()
    {
        return providerParameters;
    }

    public void setProviderParameters(String providerParameters)
    {
        this.providerParameters = providerParameters;
    }

    public Integer getMaxConnections()
    {
        return maxConnections;
    }

    public void setMaxConnections(Integer maxConnections)
    {
        this.maxConnections = maxConnections;
    }

    public Long getInitTOut()
    {
        return initTOut;
    }

    public void setInitTOut(Long initTOut)
    {
        this.initTOut = initTOut;
    }

    public Long getCreationTOut()
    {
        return creationTOut;
    }

    public void setCreationTOut(Long creationTOut)
    {
        this.creationTOut = creationTOut;
    }

    public Long getVerificationTOut()
    {
        return verificationTOut;
    }

    public void setVerificationTOut(Long verificationTOut)
    {
        this.verificationTOut = verificationTOut;
    }

    public Long getCleanDestructionTOut()
    {
        return cleanDestructionTOut;
    }

    public void setCleanDestructionTOut(Long cleanDestructionTOut)
    {
        this.cleanDestructionTOut = cleanDestructionTOut;
    }

    public Long getForcedDestructionTOut()
    {
        return forcedDestructionTOut;
    }

    public void setForcedDestructionTOut(Long forcedDestructionTOut)
    {
        this.forcedDestructionTOut = forcedDestructionTOut;
    }

    public Long getIdleConnTimeout()
    {
        return idleConnTimeout;
    }

    public void setIdleConnTimeout(Long idleConnTimeout)
    {
        this.idleConnTimeout = idleConnTimeout;
    }

    public Long getInUseConnTimeout()
    {
        return inUseConnTimeout;
    }

    public void setInUseConnTimeout(Long inUseConnTimeout)
    {
        this.inUseConnTimeout = inUseConnTimeout;
    }

    public Long getCleanupDelay()
    {
        return cleanupDelay;
    }

    public void setCleanupDelay(Long cleanupDelay)
    {
        this.cleanupDelay = cleanupDelay;
    }
}
