package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolState;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.PMConfiguration;
import com.hp.ov.activator.resmgr.kernel.ProviderPARPluginPoolingData;
import com.hp.ov.activator.resmgr.kernel.RMConfiguration;
import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.PoolLoadBalancer;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.InetAddressUtil;

import java.io.File;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the pool definitions and runs this node's pool instances.
 *
 * A definition is a row of RM_POOLS: the configuration as the caller gave it, whether the pool is
 * enabled and the node it was started on. Enabling starts the pool on a node that the balancer
 * chooses, through that node's registerPool; disabling stops it there and unregisters it.
 * registerPool and the calls after it act on this node's instances alone, whose configurations
 * have their missing timeouts filled in from PMConfiguration.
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

    /**
     * Work on the resource manager's database, committed when it returns.
     */
    private interface Work<T>
    {
        public T run(Connection connection) throws Exception;
    }

    /**
     * A row of RM_POOLS.
     */
    private static class Row
    {
        boolean enabled;
        String hostName;
        PoolConfigurationDescriptor configuration;
    }

    private static final String INSERT = "INSERT INTO RM_POOLS (POOL_ID, ENABLED, HOST_NAME, CONFIGURATION) VALUES (?, ?, ?, ?)";
    private static final String SELECT = "SELECT ENABLED, HOST_NAME, CONFIGURATION FROM RM_POOLS WHERE POOL_ID = ?";
    private static final String UPDATE_CONFIGURATION = "UPDATE RM_POOLS SET CONFIGURATION = ? WHERE POOL_ID = ?";
    private static final String UPDATE_PLACE = "UPDATE RM_POOLS SET ENABLED = ?, HOST_NAME = ? WHERE POOL_ID = ?";
    private static final String DELETE = "DELETE FROM RM_POOLS WHERE POOL_ID = ?";

    private final SimpleLogger logger;
    private final DBProvider dbProvider;
    private final PoolLoadBalancer balancer;
    private final String hostName;
    private final ProviderPARPluginPoolingData poolingData;
    private final PMConfiguration pmConfiguration;

    /** This node's pool instances. */
    private final Map<PoolID, PoolImpl> pools = new HashMap<PoolID, PoolImpl>();

    public PoolManager(SimpleLogger logger, DBProvider dbProvider, PoolLoadBalancer balancer, String hostName, ProviderPARPluginPoolingData poolingData, PMConfiguration pmConfiguration)
    {
        this.logger = logger;
        this.dbProvider = dbProvider;
        this.balancer = balancer;
        this.hostName = hostName;
        this.poolingData = poolingData;
        this.pmConfiguration = pmConfiguration;
    }

    // ----------------------------------------------------------------------------------------
    // Definitions
    // ----------------------------------------------------------------------------------------

    /**
     * Stores a new definition, disabled. The configuration is checked as a pool would check it,
     * its factories included.
     */
    public void createPool(PoolConfigurationDescriptor configuration) throws PoolRunningException, PoolAlreadyCreatedException, PoolingException, RMConnectivityException
    {
        check(configuration);
        inDatabase(connection ->
        {
            try (PreparedStatement insert = connection.prepareStatement(INSERT))
            {
                insert.setString(1, configuration.getPoolID().getName());
                insert.setInt(2, 0);
                insert.setNull(3, java.sql.Types.VARCHAR);
                DBUtils.setObjectStream(4, insert, configuration);
                insert.executeUpdate();
            }
            catch (SQLException e)
            {
                if (DBUtils.isUniqueConstraintViolation(e))
                    throw new PoolAlreadyCreatedException(MessageFormat.format(MsgHandler.getString("655", "Pool {0} is already created."), configuration.getPoolID()));
                throw e;
            }
            return null;
        });
        logger.info(MessageFormat.format(MsgHandler.getString("656", "Pool {0} created"), configuration.getPoolID()));
    }

    /**
     * Replaces a stored configuration; an enabled pool gets it when it is next enabled.
     */
    public void updatePool(PoolConfigurationDescriptor configuration) throws PoolNotCreatedException, PoolingException, RMConnectivityException
    {
        check(configuration);
        inDatabase(connection ->
        {
            try (PreparedStatement update = connection.prepareStatement(UPDATE_CONFIGURATION))
            {
                DBUtils.setObjectStream(1, update, configuration);
                update.setString(2, configuration.getPoolID().getName());
                if (update.executeUpdate() == 0)
                    throw notCreated(configuration.getPoolID());
            }
            return null;
        });
    }

    public void deletePool(PoolID poolID) throws PoolRunningException, PoolNotCreatedException, PoolingException, RMConnectivityException
    {
        inDatabase(connection ->
        {
            if (read(connection, poolID).enabled)
                throw new PoolRunningException(MessageFormat.format(MsgHandler.getString("657", "Pool {0} is enabled."), poolID));
            try (PreparedStatement delete = connection.prepareStatement(DELETE))
            {
                delete.setString(1, poolID.getName());
                delete.executeUpdate();
            }
            return null;
        });
        logger.info(MessageFormat.format(MsgHandler.getString("658", "Pool {0} deleted"), poolID));
    }

    /**
     * Starts the pool on the first candidate node of the balancer that registers it, waiting
     * RedirectionRetrySleep after each failure. An enabled pool is left as it is.
     *
     * @throws RemoteObjectException when no node registers it; its cause is the last failure
     */
    public void enablePool(PoolID poolID) throws PoolNotCreatedException, PoolingException, RMConnectivityException
    {
        Row row = inDatabase(connection -> read(connection, poolID));
        if (row.enabled)
            return;
        List<String> nodes = inDatabase(connection -> balancer.getCandidateNodes(connection));
        Exception failure = null;
        for (String node : nodes)
        {
            if (failure != null)
                sleep(pmConfiguration.getRedirectionRetrySleep());
            try
            {
                if (node.equals(hostName))
                    registerPool(row.configuration);
                else
                    remoteManager(node).registerPool(row.configuration);
            }
            catch (Exception e)
            {
                logger.warning(MessageFormat.format(MsgHandler.getString("659", "Pool {0} could not be started on {1}: {2}"), poolID, node, e));
                failure = e;
                continue;
            }
            setPlace(poolID, true, node);
            logger.info(MessageFormat.format(MsgHandler.getString("660", "Pool {0} enabled on {1}"), poolID, node));
            return;
        }
        throw new RemoteObjectException(MessageFormat.format(MsgHandler.getString("661", "Pool {0} could not be started on any node: {1}"), poolID,
                failure == null ? MsgHandler.getString("674", "no node is online") : failure), failure);
    }

    /**
     * Stops the pool where it runs and unregisters it there; a pool that no longer runs there is
     * only marked disabled.
     */
    public void disablePool(PoolID poolID) throws PoolNotCreatedException, PoolingException, RMConnectivityException
    {
        Row row = inDatabase(connection -> read(connection, poolID));
        if (!row.enabled)
            return;
        try
        {
            if (row.hostName.equals(hostName))
            {
                stopPool(poolID);
                unregisterPool(poolID);
            }
            else
            {
                HPIAResourceManager manager = remoteManager(row.hostName);
                manager.stopPool(poolID);
                manager.unregisterPool(poolID);
            }
        }
        catch (PoolNotFoundException e)
        {
            // not running there, e.g. after a restart of that node
        }
        catch (PoolingException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RemoteObjectException(MessageFormat.format(MsgHandler.getString("662", "Pool {0} could not be stopped on {1}."), poolID, row.hostName), e);
        }
        setPlace(poolID, false, null);
        logger.info(MessageFormat.format(MsgHandler.getString("663", "Pool {0} disabled"), poolID));
    }

    private void setPlace(PoolID poolID, boolean enabled, String node) throws PoolingException, RMConnectivityException
    {
        inDatabase(connection ->
        {
            try (PreparedStatement update = connection.prepareStatement(UPDATE_PLACE))
            {
                update.setInt(1, enabled ? 1 : 0);
                update.setString(2, node);
                update.setString(3, poolID.getName());
                update.executeUpdate();
            }
            return null;
        });
    }

    /**
     * @throws PoolNotCreatedException when the pool has no definition
     */
    private Row read(Connection connection, PoolID poolID) throws SQLException, PoolNotCreatedException
    {
        try (PreparedStatement select = connection.prepareStatement(SELECT))
        {
            select.setString(1, poolID.getName());
            try (ResultSet result = select.executeQuery())
            {
                if (!result.next())
                    throw notCreated(poolID);
                Row row = new Row();
                row.enabled = result.getInt(1) == 1;
                row.hostName = result.getString(2);
                row.configuration = (PoolConfigurationDescriptor) DBUtils.getObjectFromBlob(result.getBlob(3));
                return row;
            }
        }
    }

    private static PoolNotCreatedException notCreated(PoolID poolID)
    {
        return new PoolNotCreatedException(MessageFormat.format(MsgHandler.getString("664", "Pool {0} is not created."), poolID));
    }

    /**
     * Runs the work on a connection of the resource manager's database and commits it; on a
     * failure it rolls back. A database failure becomes RMConnectivityException.
     */
    private <T> T inDatabase(Work<T> work) throws PoolingException, RMConnectivityException
    {
        Connection connection = dbProvider.borrow();
        try
        {
            T result = work.run(connection);
            connection.commit();
            return result;
        }
        catch (Exception e)
        {
            try
            {
                connection.rollback();
            }
            catch (SQLException rollbackFailure)
            {
                logger.error(rollbackFailure.toString());
            }
            if (e instanceof PoolingException)
                throw (PoolingException) e;
            throw new RMConnectivityException(MessageFormat.format(MsgHandler.getString("665", "Pool definitions could not be read or written: {0}"), e), e);
        }
        finally
        {
            dbProvider.release(connection);
        }
    }

    /**
     * The resource manager of another node, on the RMI port of this one.
     */
    private static HPIAResourceManager remoteManager(String node) throws Exception
    {
        int port = RMConfiguration.getConfiguration(new File(RMServer.getConfFile())).getPort();
        return (HPIAResourceManager) Naming.lookup("//" + InetAddressUtil.wrapInetAddress(node) + ":" + port + "/HPIAResourceManager");
    }

    private static void sleep(long millis) throws RemoteObjectException
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new RemoteObjectException(e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // This node's instances
    // ----------------------------------------------------------------------------------------

    /**
     * Builds the pool here and starts it.
     *
     * @throws PoolAlreadyCreatedException when this node has an instance of that pool
     */
    public void registerPool(PoolConfigurationDescriptor configuration) throws RemoteObjectException, PoolInvalidConfigurationException, RMConnectivityException, PoolingException
    {
        PoolConfigurationDescriptor prepared = prepare(configuration);
        PARContext context = context(prepared);
        synchronized (pools)
        {
            if (pools.containsKey(prepared.getPoolID()))
                throw new PoolAlreadyCreatedException(MessageFormat.format(MsgHandler.getString("666", "Pool {0} is already registered on this node."), prepared.getPoolID()));
            PoolImpl pool = new PoolImpl(logger, prepared, context.getClassLoader(), context.getDefaultConnectionFactory(), context);
            pool.resume();
            pools.put(prepared.getPoolID(), pool);
        }
        logger.info(MessageFormat.format(MsgHandler.getString("667", "Pool {0} registered"), prepared.getPoolID()));
    }

    /**
     * Removes a pool that is not running or suspended, and closes its sub-pools: a connection that
     * comes back later is destroyed.
     */
    public void unregisterPool(PoolID poolID) throws PoolRunningException, PoolNotFoundException, RMConnectivityException, PoolingException
    {
        PoolImpl pool;
        synchronized (pools)
        {
            pool = find(poolID);
            PoolState state = pool.getPoolStatus().getPoolState();
            if (PoolState.RUNNING.equals(state) || PoolState.SUSPENDED.equals(state))
                throw new PoolRunningException(MessageFormat.format(MsgHandler.getString("668", "Pool {0} is {1}: stop it first."), poolID, state));
            pools.remove(poolID);
        }
        try
        {
            pool.getAggregationPool().close();
        }
        catch (Exception e)
        {
            logger.warning(MessageFormat.format(MsgHandler.getString("669", "Pool {0} could not be closed: {1}"), poolID, e));
        }
        logger.info(MessageFormat.format(MsgHandler.getString("670", "Pool {0} unregistered"), poolID));
    }

    /**
     * @param poolIDs the pools asked for; null or empty for all
     * @return the status of those of them that this node has, stopped ones included
     */
    public List<PoolInstanceInfo> getRunningPoolsInfo(List<PoolID> poolIDs)
    {
        List<PoolInstanceInfo> infos = new ArrayList<PoolInstanceInfo>();
        synchronized (pools)
        {
            for (Map.Entry<PoolID, PoolImpl> pool : pools.entrySet())
            {
                if (poolIDs == null || poolIDs.isEmpty() || poolIDs.contains(pool.getKey()))
                    infos.add(new PoolInstanceInfo(pool.getKey(), hostName, pool.getValue().getPoolStatus()));
            }
        }
        return infos;
    }

    public void setPoolConfiguration(PoolConfigurationDescriptor configuration) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException, PoolNotFoundException
    {
        PoolConfigurationDescriptor prepared = prepare(configuration);
        find(prepared.getPoolID()).setConfiguration(prepared);
    }

    public void suspendPool(PoolID poolID, String reason) throws PoolClosedException, PoolNotFoundException
    {
        find(poolID).suspend(reason);
    }

    public void resumePool(PoolID poolID, String reason) throws PoolClosedException, PoolNotFoundException
    {
        find(poolID).resume(reason);
    }

    public void stopPool(PoolID poolID) throws RemoteObjectException, PoolNotFoundException
    {
        find(poolID).stop();
    }

    public void killPool(PoolID poolID) throws RemoteObjectException, PoolNotFoundException
    {
        find(poolID).kill();
    }

    /**
     * @return the pool registered on this node, which PARContext also hands to the atomic tasks
     */
    public PoolImpl find(PoolID poolID) throws PoolNotFoundException
    {
        synchronized (pools)
        {
            PoolImpl pool = pools.get(poolID);
            if (pool == null)
                throw new PoolNotFoundException(MessageFormat.format(MsgHandler.getString("671", "Pool {0} is not registered on this node."), poolID));
            return pool;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Configurations
    // ----------------------------------------------------------------------------------------

    /**
     * Checks a configuration as a pool would, with the PAR's factories, without building a pool.
     */
    private void check(PoolConfigurationDescriptor configuration) throws PoolInvalidConfigurationException
    {
        PoolConfigurationDescriptor prepared = prepare(configuration);
        PARContext context = context(prepared);
        PoolImpl.validateConfig(prepared, context.getClassLoader(), context.getDefaultConnectionFactory(), context);
    }

    /**
     * @return the context of the PAR that provides the pool's connection factories
     */
    private PARContext context(PoolConfigurationDescriptor configuration) throws PoolInvalidConfigurationException
    {
        PARContext context = poolingData.getPARContext(configuration.getPluginName());
        if (context == null)
            throw new PoolInvalidConfigurationException(MessageFormat.format(MsgHandler.getString("672", "Invalid pool configuration: no PAR {0} is deployed"), configuration.getPluginName()));
        return context;
    }

    /**
     * Validates the configuration and returns a copy whose missing provider timeouts take
     * PMConfiguration's defaults; the idle and in-use timeouts, which it has none for, take 0: no
     * eviction of idle connections, no expropriation of borrowed ones.
     */
    private PoolConfigurationDescriptor prepare(PoolConfigurationDescriptor configuration) throws PoolInvalidConfigurationException
    {
        if (configuration == null)
            throw new PoolInvalidConfigurationException(MsgHandler.getString("673", "Invalid pool configuration: none given"));
        configuration.validate();
        PoolConfigurationDescriptor prepared = new PoolConfigurationDescriptor(configuration);
        for (PoolConnectionProviderConfigurationDescriptor provider : prepared.getConnectionProviderConfigurations())
        {
            if (provider.getInitTOut() == null)
                provider.setInitTOut(pmConfiguration.getConnProvDefaultInitTOut());
            if (provider.getCreationTOut() == null)
                provider.setCreationTOut(pmConfiguration.getConnProvDefaultCreationTOut());
            if (provider.getVerificationTOut() == null)
                provider.setVerificationTOut(pmConfiguration.getConnProvDefaultVerificationTOut());
            if (provider.getCleanDestructionTOut() == null)
                provider.setCleanDestructionTOut(pmConfiguration.getConnProvDefaultCleanDestructionTOut());
            if (provider.getForcedDestructionTOut() == null)
                provider.setForcedDestructionTOut(pmConfiguration.getConnProvDefaultForcedDestructionTOut());
            if (provider.getCleanupDelay() == null)
                provider.setCleanupDelay(pmConfiguration.getConnProvDefaultCleanupDelay());
            if (provider.getIdleConnTimeout() == null)
                provider.setIdleConnTimeout(0L);
            if (provider.getInUseConnTimeout() == null)
                provider.setInUseConnTimeout(0L);
        }
        return prepared;
    }
}
