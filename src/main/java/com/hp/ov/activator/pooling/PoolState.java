package com.hp.ov.activator.pooling;

/**
 * The states of a pool.
 */
public enum PoolState
{
    STOPPED, RUNNING, SUSPENDED, STOPPING, KILLING
}
