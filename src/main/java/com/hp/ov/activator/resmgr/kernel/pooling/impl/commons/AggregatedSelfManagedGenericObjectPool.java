package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.log.SimpleLogger;

import org.apache.commons.pool.PoolableObjectFactory;

public class AggregatedSelfManagedGenericObjectPool extends SelfManagedGenericObjectPool
{
    public AggregatedSelfManagedGenericObjectPool(SimpleLogger logger, PoolableObjectFactory factory, SelfManagedGenericObjectPool.Config config, AggregationObjectPool aggregation)
    {
        super(logger, factory, config);
    }
}
