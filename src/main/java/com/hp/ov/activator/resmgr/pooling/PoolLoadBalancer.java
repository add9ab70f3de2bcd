package com.hp.ov.activator.resmgr.pooling;

import com.hp.ov.activator.log.SimpleLogger;

import java.sql.Connection;
import java.util.List;

/**
 * Chooses the cluster node on which a pool runs.
 */
public interface PoolLoadBalancer
{
    public void init(SimpleLogger logger, String hostName, Object parameters);

    /**
     * @return the online nodes, fewest pools first; this host alone when the cluster list is empty
     */
    public List<String> getCandidateNodes(Connection connection) throws Exception;
}
