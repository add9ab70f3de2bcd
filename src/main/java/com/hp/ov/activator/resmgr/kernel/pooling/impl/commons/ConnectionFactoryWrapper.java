package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.resmgr.kernel.pooling.impl.FailureManagementConnectionFactoryWrapper;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class ConnectionFactoryWrapper extends BasePoolableObjectFactory
{
    public ConnectionFactoryWrapper(FailureManagementConnectionFactoryWrapper factory) { }

    public Object makeObject() throws Exception { throw new UnsupportedOperationException("issue 6: connection pools"); }
}
