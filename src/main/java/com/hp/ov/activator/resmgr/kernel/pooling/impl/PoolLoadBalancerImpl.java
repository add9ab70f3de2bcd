/*
 * Lists the nodes a pool may be started on, best first, from CLUSTERNODELIST and RM_POOLS;
 * PoolManager.enablePool tries them in that order.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.pooling.PoolLoadBalancer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Puts a pool on the online, not suspended node of CLUSTERNODELIST that runs the fewest enabled
 * pools (RM_POOLS), ties by node name; on this host when the list has no node at all.
 */
public class PoolLoadBalancerImpl implements PoolLoadBalancer
{
    private static final String NODE_COUNT = "SELECT COUNT(*) FROM CLUSTERNODELIST";
    /**
     * The ENABLED test sits in the ON clause so that a node with no enabled pool still appears,
     * counted 0; nodes a with 2 pools, b and c with none come out as b, c, a.
     */
    private static final String CANDIDATES = "SELECT N.HOSTNAME, COUNT(P.POOL_ID) FROM CLUSTERNODELIST N LEFT JOIN RM_POOLS P ON P.HOST_NAME = N.HOSTNAME AND P.ENABLED = ?"
            + " WHERE N.ONLINESTATE = ? AND N.SUSPENDSTATE = ? GROUP BY N.HOSTNAME ORDER BY COUNT(P.POOL_ID), N.HOSTNAME";

    private String hostName;

    public void init(SimpleLogger logger, String hostName, Object parameters)
    {
        this.hostName = hostName;
    }

    public List<String> getCandidateNodes(Connection connection) throws Exception
    {
        try (PreparedStatement count = connection.prepareStatement(NODE_COUNT); ResultSet nodes = count.executeQuery())
        {
            // COUNT(*) always returns one row, so next is called without a check.
            nodes.next();
            if (nodes.getInt(1) == 0)
                return Collections.singletonList(hostName);
        }
        List<String> candidates = new ArrayList<String>();
        try (PreparedStatement select = connection.prepareStatement(CANDIDATES))
        {
            // Binds ENABLED = 1, ONLINESTATE = 1 and SUSPENDSTATE = 0.
            select.setInt(1, 1);
            select.setInt(2, 1);
            select.setInt(3, 0);
            try (ResultSet nodes = select.executeQuery())
            {
                while (nodes.next())
                    candidates.add(nodes.getString(1));
            }
        }
        // Empty when nodes exist but none is online and unsuspended; enablePool then fails with no
        // node tried.
        return candidates;
    }
}
