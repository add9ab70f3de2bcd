package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.resmgr.kernel.pooling.impl.FailureManagementConnectionFactoryWrapper;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.FailureManagementConnectionWrapper;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * The commons-pool factory of a sub-pool, over a plug-in's failure-managed connection factory.
 * The sub-pool activates a connection when it lends it and passivates it when it gets it back, so
 * a connection destroyed in between is destroyed as forced.
 */
public class ConnectionFactoryWrapper extends BasePoolableObjectFactory
{
    private final FailureManagementConnectionFactoryWrapper factory;

    public ConnectionFactoryWrapper(FailureManagementConnectionFactoryWrapper factory)
    {
        this.factory = factory;
    }

    public Object makeObject() throws Exception
    {
        return factory.create();
    }

    /**
     * A verification that fails or times out counts as a connection that cannot be used.
     */
    public boolean validateObject(Object obj)
    {
        try
        {
            return factory.verify((FailureManagementConnectionWrapper) obj);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public void destroyObject(Object obj) throws Exception
    {
        FailureManagementConnectionWrapper connection = (FailureManagementConnectionWrapper) obj;
        factory.destroy(connection, connection.isInUse());
    }

    public void activateObject(Object obj)
    {
        ((FailureManagementConnectionWrapper) obj).setInUse(true);
    }

    public void passivateObject(Object obj)
    {
        ((FailureManagementConnectionWrapper) obj).setInUse(false);
    }
}
