package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.log.SimpleLogger;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * A self-managed sub-pool that belongs to an aggregation: an object it expropriates also loses the
 * aggregation's borrow track, so the aggregation no longer counts it as lent out and ignores its
 * late return.
 */
public class AggregatedSelfManagedGenericObjectPool extends SelfManagedGenericObjectPool
{
    private final AggregationObjectPool aggregation;

    public AggregatedSelfManagedGenericObjectPool(SimpleLogger logger, PoolableObjectFactory factory, SelfManagedGenericObjectPool.Config config, AggregationObjectPool aggregation)
    {
        super(logger, factory, config);
        this.aggregation = aggregation;
    }

    protected Object expropriateFirst()
    {
        Object victim = super.expropriateFirst();
        if (victim != null)
            aggregation.removeBorrowTrack(victim);
        return victim;
    }
}
