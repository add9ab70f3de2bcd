/*
 * Carries a pool's state and counters as a serializable snapshot, which PoolInstanceInfo pairs
 * with a pool id and host name. Each field is set through its setter, and the copy constructor
 * gives a snapshot whose time can change independently.
 */
package com.hp.ov.activator.pooling.data;

import com.hp.ov.activator.pooling.PoolState;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The state and counters of a running pool.
 */
public class PoolStatusDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Long activeConnCount;
    private Long maxConnCount;
    private Long internalQueueReqCount;
    /**
     * Starts at 0 while the other counts start null, so a fresh descriptor reports an empty
     * suspended queue.
     */
    private Long suspendedQueueReqCount = 0L;
    private Calendar lastReleaseTime;
    private PoolState poolState;

    public PoolStatusDescriptor()
    {
    }

    public PoolStatusDescriptor(PoolStatusDescriptor other)
    {
        this.activeConnCount = other.activeConnCount;
        this.maxConnCount = other.maxConnCount;
        this.internalQueueReqCount = other.internalQueueReqCount;
        this.suspendedQueueReqCount = other.suspendedQueueReqCount;
        // Calendar is mutable, so it is cloned; the Longs and the enum cannot change and are
        // shared.
        this.lastReleaseTime = other.lastReleaseTime == null ? null : (Calendar) other.lastReleaseTime.clone();
        this.poolState = other.poolState;
    }

    public Long getActiveConnCount()
    {
        return activeConnCount;
    }

    public void setActiveConnCount(Long activeConnCount)
    {
        this.activeConnCount = activeConnCount;
    }

    public Long getMaxConnCount()
    {
        return maxConnCount;
    }

    public void setMaxConnCount(Long maxConnCount)
    {
        this.maxConnCount = maxConnCount;
    }

    public Long getInternalQueueReqCount()
    {
        return internalQueueReqCount;
    }

    public void setInternalQueueReqCount(Long internalQueueReqCount)
    {
        this.internalQueueReqCount = internalQueueReqCount;
    }

    public Long getSuspendedQueueReqCount()
    {
        return suspendedQueueReqCount;
    }

    public void setSuspendedQueueReqCount(Long suspendedQueueReqCount)
    {
        this.suspendedQueueReqCount = suspendedQueueReqCount;
    }

    /**
     * Getter and setter pass the Calendar itself, so a caller that changes it changes this
     * descriptor's time.
     */
    public Calendar getLastReleaseTime()
    {
        return lastReleaseTime;
    }

    public void setLastReleaseTime(Calendar lastReleaseTime)
    {
        this.lastReleaseTime = lastReleaseTime;
    }

    public PoolState getPoolState()
    {
        return poolState;
    }

    public void setPoolState(PoolState poolState)
    {
        this.poolState = poolState;
    }
}
