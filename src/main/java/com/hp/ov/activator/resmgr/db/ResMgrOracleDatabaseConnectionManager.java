package com.hp.ov.activator.resmgr.db;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.exception.RMConfigException;
import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 *
 *	module that manages JDBC connections based on JNDI lookups.
 *	<pre>
 *	Configuration parameters:
 *	<ul>
 *	 <li>datasource_jndi_name : JNDI name of the data source. Mandatory parameter.
 *	</ul>
 *
 *	</pre>
 *
 */
public class ResMgrOracleDatabaseConnectionManager extends DatabaseModule
{
	/**
	 * JNDI name for database parameter
	 */
	private static final String DATASOURCE_JNDI_NAME = "datasource_jndi_name";
	
	/**
	 * the JNDI name
	 */
	private final String JNDINAME = "jndi_name";

    private String jndiName;

    private boolean isActive = false;

    private DataSource dataSource = null;
	/**
	 *	initiates the database module.  This class supports the following parameters:
	 *	<pre>
	 *	<ul>
	 *	<li> datasource_jndi_name = JNDI name of the data source.  mandatory
	 *	</ul>
	 *	</pre>
	 *
	 *	@param aParameters on-time initialization parameters.
	 */
	@Override
	public void init(HashMap aParameters) throws RMConfigException
	{
        // Mandatory. A missing value fails init before any JNDI lookup is attempted.
        this.jndiName = (String) aParameters.get(DATASOURCE_JNDI_NAME);

        if(jndiName == null)
        {
            String errMsg = MessageFormat.format(MsgHandler.getString("139","The {0} parameter was not found and is mandatory."),
                                                 new Object[] {DATASOURCE_JNDI_NAME});
            throw new RMConfigException(errMsg);
        }

        try
        {
            javax.naming.Context ctx = new InitialContext();
            // The name is trimmed only for the lookup, so whitespace around the configured value
            // is tolerated while the stored value keeps it.
            dataSource = (DataSource) ctx.lookup(this.jndiName.trim());
        }
        catch(NamingException ne)
        {
            String msg = MessageFormat.format(MsgHandler.getString("140","Error: Unable to lookup database name. {0}"),
                                              new Object[] {ne});
            // The naming exception appears only in the message text and is not chained as a cause.
            throw new RMConfigException(msg);
        }
	}

    @Override
    public boolean reconfigure(HashMap aParameters)
    throws RMConfigException
    {
        boolean ok;

        // Parent module reconfiguration logic.
        ok = super.reconfigure(aParameters);

        Logger l = RMServer.getLogger();
        // The call stands left of && so the read-only check still runs and logs even when the
        // parent reconfiguration already failed.
        ok=checkReadOnlyParameter(aParameters, DATASOURCE_JNDI_NAME, this.jndiName, l)&&ok;

        return ok;
    }

    public boolean isActive()
    {
        return isActive;
    }

	/**
	 * 	no-op shutdown of the database module.
	 */
	public void shutdown()
	{
	}
     int counter=0;
	/**
	 *	 gets a connection from the data source.
	 *
	 *	 @returns a Connection, or null if the data source could not provide one
	 */
	@Override
	public Connection getConnection()
	{
         Connection con = null;

         try
         {
             // Every call asks the data source directly. No pooling, validation or autocommit
             // handling happens in this class.
             con = dataSource.getConnection();
         }
         catch(SQLException e)
         {
             String msg = MessageFormat.format(MsgHandler.getString("141","Unable to get a connection to database because of the following error: {0}"),
                                               new Object[] {e.getMessage()});
             System.out.println(msg);
             // Returns null on failure; DBUtils.getSystemDBConnection turns that null into an
             // RMConnectivityException.
             return null;
         }
         return con;
	}


	/**
	 * 	 releases a connection by closing it, which hands it back to the data source.
	 */
	@Override
	public void releaseConnection(Connection aConnection )
	{
		try
		{
		  aConnection.close();
		}
		catch(SQLException e)
		{
			System.out.println(e.toString());
		}
	}

    /**
     * Changes only the stored name. The data source looked up in init stays in use.
     */
    public void setJndi_name(String jndiName) throws RMConfigException
    {
        this.jndiName = jndiName;
    }


}
