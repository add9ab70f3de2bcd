package com.hp.ov.activator.resmgr.db;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.exception.RMConfigException;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * A module that hands out the connections of the resource manager's database. The configuration
 * names the class, which is made by name and initialised with the configured parameters.
 */
public abstract class DatabaseModule
{
    public abstract void init(HashMap aParameters) throws RMConfigException;

    public abstract Connection getConnection();

    public abstract void releaseConnection(Connection aConnection);

    /**
     * Applies changed parameters.
     *
     * @return true when no restart is needed
     */
    public boolean reconfigure(HashMap aParameters) throws RMConfigException
    {
        return true;
    }

    /**
     * Checks a parameter that only a restart can change. An absent parameter counts as unchanged.
     *
     * @return false, after logging that a restart is needed, when the value differs from the
     * current one
     */
    protected boolean checkReadOnlyParameter(HashMap aParameters, String name, String currentValue, Logger log)
    {
        if (!aParameters.containsKey(name))
            return true;
        Object value = aParameters.get(name);
        if (value == null ? currentValue == null : value.equals(currentValue))
            return true;
        log.enqueueAll(1, 0, getClass().getSimpleName(), -1, null, MessageFormat.format(MsgHandler.getString("601", "The parameter {0} has changed; the change needs a restart of the resource manager."), name));
        return false;
    }
}
