package com.hp.ov.activator.resmgr.pooling;

import com.hp.ov.activator.log.SimpleLogger;

import java.sql.Connection;
import java.util.List;

/**
 * Chooses the cluster node on which a pool runs.
 */
public interface PoolLoadBalancer
{
    /**
     * @param hostName this node
     * @param parameters the balancer's own settings, null for none
     */
    public void init(SimpleLogger logger, String hostName, Object parameters);

    /**
     * @param connection a connection of the resource manager's database, which holds the cluster
     * nodes and the pool definitions
     * @return the nodes to try in turn; this host alone when the cluster list is empty
     */
    public List<String> getCandidateNodes(Connection connection) throws Exception;
}
