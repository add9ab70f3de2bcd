package com.hp.ov.activator.resmgr.kernel.pooling;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolStatusDescriptor;
import com.hp.ov.activator.resmgr.pooling.Connection;

/**
 * A pool of plug-in connections. It starts STOPPED; resume starts it, suspend parks its borrowers
 * until resume, stop and kill close it.
 */
public interface Pool
{
    /**
     * @return a copy of the state and counters
     */
    public PoolStatusDescriptor getPoolStatus();

    /**
     * @return a copy of the configuration in force
     */
    public PoolConfigurationDescriptor getConfiguration();

    /**
     * Replaces the configuration; while running only a provider's MaxConnections may grow.
     */
    public void setConfiguration(PoolConfigurationDescriptor config) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException;

    /**
     * @return a connection, within the borrowing timeout
     */
    public Connection borrow() throws PoolExhaustedException, PoolClosedException, InterruptedException;

    /**
     * Gives a borrowed connection back for reuse.
     */
    public void release(Connection connection);

    /**
     * Gives a borrowed connection back to be destroyed.
     */
    public void discard(Connection connection);

    /**
     * Suspends the pool for a reason; it runs again once every reason is resumed.
     */
    public void suspend(Object reason) throws PoolClosedException;

    public void resume(Object reason) throws PoolClosedException;

    public void suspend() throws PoolClosedException;

    public void resume() throws PoolClosedException;

    /**
     * Closes the pool once the borrowed connections are back.
     */
    public void stop();

    /**
     * Closes the pool at once, taking the borrowed connections away.
     */
    public void kill();
}
