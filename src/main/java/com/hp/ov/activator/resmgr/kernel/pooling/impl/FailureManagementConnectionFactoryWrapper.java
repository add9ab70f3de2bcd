package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.ConnectionFactory;

public class FailureManagementConnectionFactoryWrapper
{
    public FailureManagementConnectionFactoryWrapper(SimpleLogger logger, ConnectionFactory factory, long initTOut, long creationTOut, long verificationTOut, long cleanDestructionTOut, long forcedDestructionTOut) { }

    public void init(PARContext context, String parameters) throws ManagedFailureException { throw new UnsupportedOperationException("issue 6: connection pools"); }
}
