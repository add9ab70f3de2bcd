package com.hp.ov.activator.resmgr.db;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.exception.RMConfigException;
import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.jdbc.pool.OracleDataSource;

/**
 *
 *	simple pooling connection manager for an Oracle database.
 *	<pre>
 *	Configuration parameters:
 *	<ul>
 * <li>user: mandatory
 * <li>password: mandatory
 * <li>driver: mandatory
 * <li>server_name: mandatory
 * <li>port_number: mandatory
 * <li>database_name: mandatory
 * <li>connections: mandatory
 * <li>max_usages: optional; defaults to 1000
 * <li>timeout: optional; defaults to 45 seconds
 *	</ul>
 *
 *	</pre>
 *
 */
public class ResMgrSimpleDatabaseConnectionManager extends DatabaseModule implements Runnable {
	/**
	 * the parameter names used to configure the database module
	 */
	public static final String USER="user";
	public static final String PASSWORD="password";
	public static final String MAX_USAGES="max_usages";
	public static final String DRIVER="driver";
	public static final String CONNECTIONS="connections";
	public static final String TIMEOUT="timeout";
	public static final String SERVER = "server_name";
	public static final String PORT_NO = "port_number";
	public static final String DB_SID = "database_name";
	/**
	 * the maximum times a connection will be allowed to be used until closed and re-opened
	 */
	public static final int MAX_USAGES_DEFAULT = 1000;
	/**
	 * In milliseconds: 45000 ms is the 45-second default, while configured timeouts are given in
	 * seconds.
	 */
	public static final int TIMEOUT_DEFAULT = 45000;
	/**
	 * backup list of all connections allocated
	 */
	private Vector vBackup = new Vector();
	/**
	 * the actual connection pool
	 */
	private Vector connectionPool = new Vector();
	/**
	 * holds the usage count for each connection
	 */
	private HashMap hashUsage;
	/**
	 * holds the connections that must be closed and re-established by the allocator thread
	 */
	private Vector vReestablish = new Vector();
	/**
	 * the maximum times any connection will be allowed to be used until closed and re-opened
	 */
	private int maxUsages;
	/**
	 * the number of connections configured
	 */
	private int connections;
	/**
	 * the time in milliseconds a connection may stay checked out before it is re-established
	 */
	private int timeout;
	/**
	 * other connection configuration parameters
	 */
	private String driver;
	private String url;
	private String user;
	private String password;
	/**
	 * Server details
	 */
	private String server;
	private String port;
	private String databaseName;

	/**
	 * watcher thread that watches all connections, using the timeout to check if it times out
	 */

	private ConnectionWatcher thConWatcher;
	private Method ping;
	private static Object[] params=new Object[]{new Integer(5000)};
	/**
	 * keeps the allocator thread running
	 */
	private volatile boolean bRun;



	///////////////////////
	// LIFECYCLE METHODS //
	///////////////////////

	/**
	 * Constructor
	 */
	public ResMgrSimpleDatabaseConnectionManager()
	{
		super();

		// Inits the reference hash of connections - in use
		hashUsage = new HashMap();
	}


	/**
	 *	initializes the module: validates the parameters, creates the connections
	 *	and starts the allocator and watcher threads.
	 */
	@Override
	public void init(HashMap aParameters) throws RMConfigException
	{
		try
		{
            // Resolved through the context class loader, so the Oracle driver class must be
            // visible there. Failure aborts init before any parameter is read.
            ping=Thread.currentThread().getContextClassLoader().loadClass("oracle.jdbc.driver.OracleConnection").getMethod("pingDatabase", new Class[]{int.class});
		}
        catch(Exception e)
		{
            throw new RMConfigException("Unable to resolve pingDatabase method:",e);
		}

		// build the dynamic pool
		user = (String) aParameters.get(USER);
		password = (String) aParameters.get(PASSWORD);
		// Values made only of whitespace are rejected like missing ones.
		if ((user == null) || (password == null)
                || user.trim().equals("") || password.trim().equals(""))
           throw new RMConfigException(MessageFormat.format(MsgHandler.getString("142","{0} and {1} are mandatory parameters to configure a database access."),
                                           new Object[] {USER,PASSWORD}));

		driver = (String) aParameters.get(DRIVER);
		if ((driver == null) || driver.trim().equals(""))
            throw new RMConfigException(MessageFormat.format(MsgHandler.getString("143","{0} is a mandatory parameter."),
                                                             new Object[] {DRIVER}));

		server = (String) aParameters.get(SERVER);
		if((server == null) || server.trim().equals("")) {
			throw new RMConfigException(MessageFormat.format(MsgHandler.getString("143","{0} is a mandatory parameter."),
			                                                             new Object[] {SERVER}));
		}

		port = (String) aParameters.get(PORT_NO);
		if((port == null) || port.trim().equals("")) {
 			throw new RMConfigException(MessageFormat.format(MsgHandler.getString("143","{0} is a mandatory parameter."),
			                                                             new Object[] {PORT_NO}));
		}
        databaseName = (String) aParameters.get(DB_SID);
        if((databaseName == null) || databaseName.trim().equals("")) {
			throw new RMConfigException(MessageFormat.format(MsgHandler.getString("143","{0} is a mandatory parameter."),
			                                                             new Object[] {DB_SID}));
		}
		// Thin URL in host:port:SID form, e.g. dbhost, 1521, ORCL gives
		// jdbc:oracle:thin:@dbhost:1521:ORCL.
		url="jdbc:oracle:thin:@"+server+":"+port+":"+databaseName;

		// Must run before createConnections, which fills the pool up to this count.
		setConnections((String) aParameters.get(CONNECTIONS));

		// Never fails: a missing or unparsable value falls back to 1000.
		setMaxUsages((String) aParameters.get(MAX_USAGES));
        setTimeout((String) aParameters.get(TIMEOUT));

		try
		{
			// The allocator thread opens replacements through DriverManager, which needs this
			// driver class loaded. The initial set uses OracleDataSource instead.
			Class.forName(driver);
			// create the initial number of connections
			createConnections();
			// starts the allocator thread
		    bRun = true;
			// bRun is set before start so the loop does not exit at once. As a daemon, the thread
			// does not keep the JVM alive.
			Thread threadAllocator = new Thread( this, "database allocator");
			threadAllocator.setDaemon(true);
			threadAllocator.start();
			//starts the connection watcher thread
			if(timeout>0)
			{
			    this.thConWatcher = new ConnectionWatcher();
			    thConWatcher.setDaemon(true);
			    thConWatcher.start();
			}

		}
		// catch any exception here to report an service startup error
		catch (Exception e)
		{
			e.printStackTrace();
			// the connections opened before the failure are closed, as the module does not start
			for (int i = 0; i < vBackup.size(); i++)
				try {((Connection) vBackup.elementAt(i)).close();} catch (Exception e2) {}
			throw new RMConfigException(MessageFormat.format(MsgHandler.getString("144","service startup error: {0}"),
		                                                     new Object[] {e.getMessage()}));

		}

	}


    /**
     * This method is called to check if connection is valid
     * @param con Connection that is to be validated
     * @return boolean True if connection is valid.
     */
    public boolean isValidConnection(Connection con)
	{
        try{
            // A non-negative ping result means valid. Any exception in the reflective call is
            // logged and also treated as valid, so only a negative result discards a connection.
            int pingResult=((Integer)ping.invoke(con,params)).intValue();
            if(pingResult>=0){
                return true;
            }
        }
        catch(Exception e) {
           //unexpected
            RMServer.getLogger().enqueueAll(4, 0, "ResMgrSimpleDatabaseConnectionManager", 1, null, MsgHandler.getString("145","Unexpected error in pingDatabase}"));
           return true;
        }
        return false;
	}

    // Reconfiguration support: --------------------------------------------------------------------------------------------------

	/**
	 * Module reconfiguration logic. Read-only parameters are checked against the current values,
	 * connections and max_usages are applied.
	 *
	 * @param aParameters Set of parameters this module should set upon initialization
	 *
	 * @return true if reconfiguration succeeds (and no restart needed), false otherwise (restart required)
	 */
	@Override
	public boolean reconfigure(HashMap aParameters) throws RMConfigException
	{
	    boolean ok;

	    // Parent module reconfiguration logic.
	    ok = super.reconfigure(aParameters);
	    Logger l = RMServer.getLogger();

	    // Each check stands left of && so every read-only parameter is checked and logged even
	    // after an earlier mismatch.
	    ok=checkReadOnlyParameter(aParameters, USER, this.user, l)&&ok;

	    ok=checkReadOnlyParameter(aParameters, PASSWORD, this.password, l)&&ok;

	    ok=checkReadOnlyParameter(aParameters, DRIVER, this.driver, l)&&ok;

	    ok=checkReadOnlyParameter(aParameters, SERVER, this.server, l)&&ok;

	    ok=checkReadOnlyParameter(aParameters, PORT_NO, this.port, l)&&ok;

	    ok=checkReadOnlyParameter(aParameters, DB_SID, this.databaseName, l)&&ok;

	    // Stored milliseconds are converted back to seconds for comparison, e.g. 45000 becomes
	    // "45".
	    ok=checkReadOnlyParameter(aParameters, TIMEOUT, String.valueOf(timeout/1000), l)&&ok;

	    //read-write parameters
	    setConnections((String) aParameters.get(CONNECTIONS));
		// An absent max_usages resets to the default rather than keeping the previous value.
		if (aParameters.containsKey(MAX_USAGES))
		     setMaxUsages((String) aParameters.get(MAX_USAGES));
		else
		     maxUsages = MAX_USAGES_DEFAULT;

	    // hashUsage holds one entry per live connection, idle or checked out, so its size is the
	    // current total.
	    int currentCons = hashUsage.size();
	    //value of connections got higher
	    if(currentCons<connections){
	        //create the diff of connections
	        try {
               createConnections();
	        } catch(SQLException sqle){
	            throw new RMConfigException(MessageFormat.format(MsgHandler.getString("146","Unable to create connections. Error: {0}"),
                                                                 new Object[] {sqle.getMessage()}));
	        }
	    }
	    else
	    //value of connections got lower
	    {
            // Shrinking only queues idle connections for the allocator thread. This blocks while
            // the pool is empty, until some connection is released.
            int toRemove = currentCons - connections;
            synchronized(this){
	            while(toRemove>0)
	            {
	               Connection con=null;
	               synchronized(connectionPool){
	                  while(connectionPool.size()==0) {try{connectionPool.wait();}catch(Exception e){}}
	                   con=(Connection)connectionPool.remove(0);
	                   synchronized(vReestablish){
	                       vReestablish.addElement(con);
	                   }//signal the run thread to remove and re-create the connection
	               }//free connection
	               toRemove--;
	            }//while
	            //notify the thread in case it is waiting for new connections to recreate
	            synchronized(vReestablish){
                   // One notify after queuing is enough: the allocator drains the queue one entry
                   // per loop.
                   vReestablish.notify();
	            }

	        }//outer synchronized
        }//else (connections got lower)

	    return ok;
	}


	/**
    *	creates connections up to the configured number and adds them into the pool.
	*/
	private void createConnections()
	throws SQLException
	{
	   // Counts from hashUsage so only the shortfall is created, e.g. 3 live and 5 configured
	   // opens 2. An SQLException stops midway and keeps those already opened.
	   int currentCons = hashUsage.size();
	   while( currentCons < connections)
	   {
		   OracleDataSource ods=new OracleDataSource();
	       ods.setURL(url);

		   Connection aNewConnection = ods.getConnection(user, password);
		   vBackup.addElement(aNewConnection);
		   synchronized(hashUsage){hashUsage.put(aNewConnection, new Integer(0));}
		   synchronized(connectionPool)
		   {
		       connectionPool.addElement(aNewConnection);
		       // wakes a thread blocked in getConnection
		       connectionPool.notify();
		   }
		   ++currentCons;
	   }// while
	}

	private void setConnections(String aConnections )
	throws RMConfigException
	{
		// determines the number of connections
		try
		{
			// Null, non-numeric and values of 0 or less all end as RMConfigException. The inner
			// throw is caught below and rethrown with its message. A refused value leaves the old one.
			int aNumber = Integer.parseInt(aConnections);
			if (aNumber <= 0){
				throw new RMConfigException(MessageFormat.format(MsgHandler.getString("147","number of connections ({0}) incorrect."),
					                                             new Object[] {aConnections}));
            }
			connections = aNumber;
		}
		catch (Exception e)
		{
			throw new RMConfigException(MessageFormat.format(MsgHandler.getString("147","number of connections ({0}) incorrect."),
		                                                     new Object[] {e.getMessage()}));
		}
	}

    private void setMaxUsages(String aMaxUsages)
	{
		try
		{
			maxUsages = Integer.parseInt(aMaxUsages);
		}
		catch (Exception e)
		{
			maxUsages = MAX_USAGES_DEFAULT;
		}
	}

    private void setTimeout(String aTimeout)
	throws RMConfigException
	{
	     if( aTimeout==null || aTimeout.trim().equals(""))
	         this.timeout=TIMEOUT_DEFAULT;
	     else{
	         try
		     {
			    // Seconds to milliseconds, e.g. "30" gives 30000. Zero or a negative value
			    // disables the watcher.
			    this.timeout = Integer.parseInt(aTimeout)*1000; //time out configured in seconds, stored in milliseconds
		     }
		     catch (Exception e)
		     {
		    	throw new RMConfigException(MessageFormat.format(MsgHandler.getString("148","timeout ({0}) incorrect."),
	                                                             new Object[] {e.getMessage()}));
		     }
	    }//else
	}


	/**
 	*	 gets a connection from the connection pool.
 	*	 This implementation guarantees that a connection returned is available and ready to use.
 	* 	 If no connection available, this method will block until connection is available
	*
	*	 @returns a Connection
	*/
	@Override
	public Connection getConnection()
	{
		Connection thisConnection;


		// The whole checkout, ping included, holds the pool lock, so other borrowers and releases
		// wait meanwhile.
		synchronized(connectionPool)
		{
			// checks if there is at least one connection available in the connection
			// pool.  If not, we should block until a connection is available.
			while (connectionPool.size() == 0)
			{
				try {connectionPool.wait();}catch(Exception e){}
			}
			// gets the next available connection
			thisConnection = (Connection) connectionPool.elementAt(0);
			// Takes the oldest idle connection, while releases append at the end.
			connectionPool.removeElementAt(0);


			// before returning this connecion, we must test if it is still valid,
			// discarding this connection if it is not, and re-starting this call.
			if (isValidConnection(thisConnection))
			{
			    // Records the checkout time. Staying out longer than timeout gets the connection
			    // queued for re-establishment.
			    if(this.timeout>0)
			        thConWatcher.addConnection(thisConnection);
			    // Each borrower starts in autocommit mode. A failure here is only printed, and the
			    // connection is still returned.
			    try{thisConnection.setAutoCommit(true);}
			    catch(Exception e){System.out.println("Error setting auto-commit: "+e);}
			}
			else
			{
				// discards this connection; the allocator thread will replace it
				_reestablishConnection(thisConnection);
				// Retries while still holding the reentrant pool lock. The discarded connection is
				// replaced by the allocator thread.
				thisConnection = getConnection();
			}
        }


		return thisConnection;
	}


    /**
	 * 	 releases a locked connection back into the connection pool.
	 * 	 Once this connection has been used maxUsages times, it is handed to the allocator thread to be closed and re-opened.
	 */
	@Override
	public void releaseConnection(Connection aConnection)
	{
		// releases this connection only if it exists in the backup
		if (hashUsage.containsKey(aConnection))
		{
		    if(timeout>0) thConWatcher.removeConnection(aConnection);
			synchronized(connectionPool)
			{
                try
                {
                    // commits the connection's work;
                    // an exception in the transaction would prevent the connection to be re-added
                    // to the connectionPool.
                    aConnection.commit(); //on failure the connection is re-established
                    aConnection.setAutoCommit(true); //SET AUTOCOMMIT TRUE.
                    // Counts this use. With the default 1000, the 1000th release sends the
                    // connection to the allocator instead of the pool. A value of 0 or less means
                    // no limit.
                    int nUsages;
                    synchronized(hashUsage){nUsages = ((Integer) hashUsage.get(aConnection)).intValue()+1;}
                    if( maxUsages >0 && nUsages >= maxUsages)
                    {
                        _reestablishConnection(aConnection);
                    }
                    else
                    {
                        // simply pushes this back into the pool
                        synchronized(hashUsage){hashUsage.put(aConnection, new Integer(nUsages));}
                        connectionPool.addElement(aConnection);
                        // Wakes one thread blocked in getConnection.
                        connectionPool.notify();
                    }
                }
                catch(Exception e)
                {
                        System.out.println("error committing transaction: "+e);
                        _reestablishConnection(aConnection);
                }
			}
		}
	}

	/**
	 * Only queues the connection. Closing and reopening happen on the allocator thread, so the
	 * caller does not wait on the database.
	 */
	private void _reestablishConnection(Connection aConnection)
	{
	   // another thread will re-establish the connection
	       synchronized(vReestablish)
	       {
	           vReestablish.addElement(aConnection);
	           vReestablish.notify();
	       }
	}

	/**
	 *	 this runnable method will make one of the following tasks:
	 *   - closes and removes a connection from the list of connections to be closed.
	 *   - re-opens a new connection and place in the list of available connections.
	 */
	@Override
	public void run()
	{
		while(bRun)
		{
			Connection aThisConnection = null;
			// gets the next connection to re-establish
			synchronized (vReestablish)
			{
				// wait until a connection is queued for re-establishing
				while (vReestablish.isEmpty())
	            {
					try {vReestablish.wait(); } catch (Exception e) {}
	            }

				aThisConnection = (Connection) vReestablish.elementAt(0);

		    	vReestablish.removeElementAt(0);
			}

			// closes this connection and remove from backup

			try
			{
               // Removed from every structure before closing.
               synchronized(vBackup){vBackup.removeElement(aThisConnection);}
               synchronized(hashUsage){hashUsage.remove(aThisConnection);}
               synchronized(connectionPool){connectionPool.removeElement(aThisConnection);}
			   synchronized(aThisConnection){aThisConnection.close();}
			}
			catch (Exception e)
			{
				System.out.println("error closing connection in allocator thread: "+e);
			}
			// A replacement is opened only while all connections, idle and in use, are below the
			// configured count. This is how a lowered connections value takes effect.
			if(hashUsage.size() < connections){ //only if needed
			 while( true )
			 {

			     try
			     {
			         // Retries every 5 s until a connection opens, and other queued connections
			         // wait meanwhile.
			         Connection aNewConnection = DriverManager.getConnection(url, user, password);

			         synchronized(hashUsage){hashUsage.put(aNewConnection, new Integer(0));}
			         synchronized(vBackup){vBackup.addElement(aNewConnection);}

			         synchronized(connectionPool)
		             {
				       connectionPool.addElement(aNewConnection);
				       connectionPool.notify();
				       break; //have done enough, just go on
		             }
				 }
				 catch (Exception e)
				 {
				   // retry on exception, waiting a bit before retrying
				   System.out.println(MessageFormat.format(MsgHandler.getString("149","error opening database connection ({0}).  Retrying..."),
		                                                   new Object[] {e}));
				   try{Thread.sleep(5000);}catch(Exception e2){} //better not too fast
				 }
			  }// while connection open

			}// if necessary

		}// while run
	}

	////////////////////////
	// DEBUGGING HELPERS  //
	////////////////////////

	/**
	 * method that returns a long string with the contents of the connection state.
	 */
	private String _dump()
	{
		String aResponse = "";

		aResponse += "vBackup :" + vBackup.toString() + 13;
		aResponse += "connectionPool :" + connectionPool.toString() + 13;
		aResponse += "hashUsage :" + hashUsage.toString() + 13;
		aResponse += "vReestablish :" + vReestablish.toString() + 13;
		aResponse += "maxUsages :" + String.valueOf(maxUsages) + 13;
		aResponse += "connections :" + String.valueOf(connections) + 13;
		aResponse += driver + url + user + password + 13;

		return aResponse;
	}


	// Inner class implementing the watcher--------------------------------------------------------------------------------------------------

	/**
	 * Thread which watches all the connections to see if they time out.
	 */
	private class ConnectionWatcher extends Thread
	{
	    private HashMap hashCons;

        public ConnectionWatcher()
        {
            hashCons = new HashMap();
        }


	    /**
	     *	 activates the thread.
	     *	It will wait until the given number of seconds have passed, and then timesout/clears the connections
	     */
	    @Override
	    public void run()
	    {
		  //infinite loop
		  while(true)
		  {
			//record the current time
			long currentTime = System.currentTimeMillis();
			synchronized(hashCons){

			   Vector connectionsToRemove = new Vector();

			   //iterate and find the ones that timed out
			   Set keys = hashCons.entrySet();
			   for(Iterator iter = keys.iterator(); iter.hasNext(); )
               {
			       Map.Entry entry = (Map.Entry)iter.next();
			       Connection aCon = (Connection)entry.getKey();
                 long time = ((Long)entry.getValue()).longValue();
                 // Selects entries checked out more than timeout milliseconds ago.
                 if((currentTime-time)>timeout)
                 {
                     connectionsToRemove.addElement(aCon);
                 }
			   }

			   //remove from hash
			   for(int i=0;i<connectionsToRemove.size();i++)
			   {
			       Connection aCon = (Connection)connectionsToRemove.elementAt(i);
			       hashCons.remove(aCon);
			       // Removed from the watch list before queuing, so each timed-out connection is
			       // queued once.
			       _reestablishConnection(aCon);

			   }
			}//sync

			// Scans once per timeout period, so a connection may stay out nearly twice the timeout
			// before it is queued, e.g. about 90 s with the 45 s default.
			try {sleep(timeout);}catch(Exception e){}

		  }//infinite loop

	    }//run method



	    public void addConnection(Connection aCon)
	    {
	         synchronized(hashCons){
	            hashCons.put(aCon,new Long(System.currentTimeMillis()));
	         }
	    }


	    public void removeConnection(Connection aCon)
	    {
	         synchronized(hashCons){
	            hashCons.remove(aCon);
	         }
	    }


	}//Inner class

}
