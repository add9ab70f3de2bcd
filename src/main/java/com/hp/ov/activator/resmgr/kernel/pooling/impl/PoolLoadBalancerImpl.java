package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.pooling.PoolLoadBalancer;

import java.sql.Connection;
import java.util.List;

public class PoolLoadBalancerImpl implements PoolLoadBalancer
{
    public void init(SimpleLogger logger, String hostName, Object parameters) { }

    public List<String> getCandidateNodes(Connection connection) throws Exception { throw new UnsupportedOperationException("issue 6: connection pools"); }
}
