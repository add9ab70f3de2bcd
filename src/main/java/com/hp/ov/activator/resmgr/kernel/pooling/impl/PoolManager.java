package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.PMConfiguration;
import com.hp.ov.activator.resmgr.kernel.ProviderPARPluginPoolingData;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.pooling.PoolLoadBalancer;

import java.sql.Connection;
import java.util.List;

/**
 * Keeps the pool definitions and runs this node's pool instances.
 */
public class PoolManager
{
    /**
     * Lends the connections of the resource manager's database.
     */
    public interface DBProvider
    {
        public Connection borrow() throws RMConnectivityException;

        public void release(Connection connection);
    }

    public PoolManager(SimpleLogger logger, DBProvider dbProvider, PoolLoadBalancer balancer, String hostName, ProviderPARPluginPoolingData poolingData, PMConfiguration pmConfiguration)
    {
    }

    public void createPool(PoolConfigurationDescriptor configuration) throws PoolRunningException, PoolAlreadyCreatedException, PoolingException, RMConnectivityException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void updatePool(PoolConfigurationDescriptor configuration) throws PoolNotCreatedException, PoolingException, RMConnectivityException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void deletePool(PoolID poolID) throws PoolRunningException, PoolNotCreatedException, PoolingException, RMConnectivityException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void enablePool(PoolID poolID) throws PoolNotCreatedException, PoolingException, RMConnectivityException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void disablePool(PoolID poolID) throws PoolNotCreatedException, PoolingException, RMConnectivityException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void registerPool(PoolConfigurationDescriptor configuration) throws RemoteObjectException, PoolInvalidConfigurationException, RMConnectivityException, PoolingException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void unregisterPool(PoolID poolID) throws PoolRunningException, PoolNotFoundException, RMConnectivityException, PoolingException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public List<PoolInstanceInfo> getRunningPoolsInfo(List<PoolID> poolIDs) { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void setPoolConfiguration(PoolConfigurationDescriptor configuration) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException, PoolNotFoundException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void suspendPool(PoolID poolID, String reason) throws PoolClosedException, PoolNotFoundException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void resumePool(PoolID poolID, String reason) throws PoolClosedException, PoolNotFoundException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void stopPool(PoolID poolID) throws RemoteObjectException, PoolNotFoundException { throw new UnsupportedOperationException("issue 6: connection pools"); }

    public void killPool(PoolID poolID) throws RemoteObjectException, PoolNotFoundException { throw new UnsupportedOperationException("issue 6: connection pools"); }
}
