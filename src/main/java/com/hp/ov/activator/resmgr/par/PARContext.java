package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.resmgr.kernel.pooling.Pool;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotFoundException;

/**
 * The context of one deployed PAR: its name, its class loader, its default connection factory and
 * its log, which is the plug-in logger configured under the PAR's name or else the main log; and
 * the pools that run on this node, for its atomic tasks.
 */
public class PARContext
{
    private final String name;
    private final ClassLoader classLoader;
    private final String defaultConnectionFactory;
    private final Logger log;
    private PoolManager poolManager;

    public PARContext(String name, ClassLoader classLoader, String defaultConnectionFactory, Logger log)
    {
        this.name = name;
        this.classLoader = classLoader;
        this.defaultConnectionFactory = defaultConnectionFactory;
        this.log = log;
    }

    public String getName()
    {
        return name;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public String getDefaultConnectionFactory()
    {
        return defaultConnectionFactory;
    }

    public void setPoolManager(PoolManager poolManager)
    {
        this.poolManager = poolManager;
    }

    /**
     * @return the pool of that name that runs on this node
     */
    public Pool getPool(String poolId) throws PoolNotFoundException
    {
        return poolManager.find(new PoolID(poolId));
    }

    public void logError(String message)
    {
        log.enqueue(0, 0, name, -1, null, message);
    }

    public void logWarning(String message)
    {
        log.enqueue(1, 0, name, -1, null, message);
    }

    public void logInfo(String message)
    {
        log.enqueue(2, 0, name, -1, null, message);
    }

    public void logDebug(String message)
    {
        log.enqueue(3, 0, name, -1, null, message);
    }

    public void logDebug2(String message)
    {
        log.enqueue(4, 0, name, -1, null, message);
    }
}
