package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.resmgr.kernel.pooling.util.WrapperImpl;
import com.hp.ov.activator.resmgr.pooling.Connection;

/**
 * The pool's handle on a plug-in connection: what borrowers get, and unwrap to reach the plug-in's
 * own connection. It knows whether it is lent out, so that a connection destroyed while lent out
 * (discarded, expropriated or killed) is destroyed as forced.
 */
public class FailureManagementConnectionWrapper extends WrapperImpl<Connection> implements Connection
{
    private volatile boolean inUse;

    public FailureManagementConnectionWrapper(Connection connection)
    {
        super(connection);
    }

    public boolean isInUse()
    {
        return inUse;
    }

    public void setInUse(boolean inUse)
    {
        this.inUse = inUse;
    }
}
