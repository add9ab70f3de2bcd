/*
 * Pairs a pool id and host name with a status snapshot; the fields are set only by the
 * constructor, though the status object itself stays changeable through its setters.
 */
package com.hp.ov.activator.pooling.data;

import java.io.Serializable;

/**
 * The status of one pool on one host.
 */
public class PoolInstanceInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private PoolID poolID;
    private String hostName;
    private PoolStatusDescriptor status;

    public PoolInstanceInfo(PoolID poolID, String hostName, PoolStatusDescriptor status)
    {
        this.poolID = poolID;
        this.hostName = hostName;
        this.status = status;
    }

    public PoolID getPoolID()
    {
        return poolID;
    }

    public String getHostName()
    {
        return hostName;
    }

    public PoolStatusDescriptor getStatus()
    {
        return status;
    }

    @Override
    public String toString()
    {
        // Needs a non-null status; a pool pool1 on hostA running 3 of 10 connections prints
        // "pool1@hostA RUNNING active=3 max=10".
        return poolID + "@" + hostName + " " + status.getPoolState() + " active=" + status.getActiveConnCount() + " max=" + status.getMaxConnCount();
    }
}
