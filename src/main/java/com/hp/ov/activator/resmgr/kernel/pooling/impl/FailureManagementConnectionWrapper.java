package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.resmgr.kernel.pooling.util.WrapperImpl;
import com.hp.ov.activator.resmgr.pooling.Connection;

public class FailureManagementConnectionWrapper extends WrapperImpl<Connection> implements Connection
{
    public FailureManagementConnectionWrapper(Connection connection)
    {
        super(connection);
    }
}
