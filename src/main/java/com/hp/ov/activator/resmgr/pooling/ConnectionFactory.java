package com.hp.ov.activator.resmgr.pooling;

import com.hp.ov.activator.resmgr.par.PARContext;

/**
 * Makes, checks and destroys the connections of one pool provider. A PAR names its default factory
 * in META-INF/services/com.hp.ov.activator.resmgr.pooling.ConnectionFactory.
 */
public interface ConnectionFactory
{
    /**
     * Called once, with the provider's parameters, before any other call.
     */
    public void init(PARContext context, String parameters) throws Exception;

    public Connection create() throws Exception;

    /**
     * @return true when the connection can still be used
     */
    public boolean verify(Connection connection) throws Exception;

    /**
     * @param forced true when the connection is taken away from its user
     */
    public void destroy(Connection connection, boolean forced) throws Exception;
}
