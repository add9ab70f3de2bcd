/*
 * Boots the resource manager: start reads the XML configuration, opens the database module and
 * main logger, optionally starts a remote script deployer, builds plugin loggers, the deployment
 * adapter and a pool manager, then binds an RMI object in a new registry on the configured port.
 * Configuration, logger, database module and plugin loggers live in static fields read through
 * static getters, so they are shared process-wide and are only set once start has passed the
 * configuration step. Order matters: the logger must exist before the deployer starts because the
 * deployer step logs through it, and the adapter needs the deployer factory and plugin loggers.
 * The adapter must also exist before the pool manager, whose pooling data wraps it. The remaining
 * setters copy non-null directory and SSH values into JVM system properties.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.log.HPIALogger;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.db.DatabaseModule;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolLoadBalancerImpl;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.ResMgrLoggerSimpleLogger;
import com.hp.ov.activator.resmgr.pooling.PoolLoadBalancer;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManagerImpl;
import com.hp.ov.activator.resmgr.tools.RMPrintStream;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.ActivatorUtils;
import com.hp.ov.activator.util.ActivatorVersion;
import com.hp.ov.activator.util.AttributeTable;

import java.io.File;
import java.net.InetAddress;
import java.rmi.Naming;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class RMServer implements RMServerMBean
{
    private HPIAResourceManagerImpl hpiaRM = null;
    public static final String VERSION = ActivatorVersion.getVersion();
    public static final String PROPERTIES_FILE = "resmgr.xml";
    /**
     * Set only as the last step of a successful start; a failure at any earlier step leaves it
     * false, so start can be tried again in the same JVM.
     */
    private static boolean isServiceStarted = false;
    static Logger log;
    static String logfile;
    static DatabaseModule resmgr_db;
    static String propertiesFile;
    static RMConfiguration rmConfig;
    static HashMap<String,Logger> pluginLoggerInstance;
    


	/**
	 * Resets the shared static path to the default, so a path set earlier through
	 * setPropertiesFile is overwritten by constructing another instance; main constructs first and
	 * reads its argument afterwards, so the argument wins.
	 */
	public RMServer()
    {
        propertiesFile = PROPERTIES_FILE;
    }

    protected void create() throws Exception
    {
    }

    protected void destroy() throws Exception
    {
    }

    protected void start() throws Exception
    {
    
    	if (isServiceStarted)
            throw new Exception(MessageFormat.format(MsgHandler.getString("158", "Error, cannot start HP OV Service Activator Resource Manager {0}, the service has already started"), VERSION)); 
        ScriptDeployerFactory deployerFactory = null;
        DeploymentAdapter adapter = null;
        // System.out and System.err are replaced for the rest of the process; stdout starts with a
        // null type that is set to the "output" label only at the end of a successful start.
        RMPrintStream stdOut = new RMPrintStream(System.out, null);
        System.setOut(stdOut);
        RMPrintStream errOut = new RMPrintStream(System.err, MsgHandler.getString("159", "error"));
        System.setErr(errOut);
        _log("=============================================");
        _log("HP OV Service Activator Resource Manager " + VERSION);
        _log("=============================================");
        _log(MessageFormat.format(MsgHandler.getString("160", "Maximum size of the memory allocation pool - {0}"), ActivatorUtils.getRuntimeMaxMemory()));
        _log(MessageFormat.format(MsgHandler.getString("161", "Running with language - ''{0} - {1}'' and country ''{2} - {3}''"), Locale.getDefault().getDisplayLanguage(), Locale.getDefault().getLanguage(), Locale.getDefault().getDisplayCountry(), Locale.getDefault().getCountry()));
        _log("Host - " + ActivatorUtils.getHostName());
        _log("=============================================");
        _log(MessageFormat.format(MsgHandler.getString("162", "Using configuration file: {0}"), propertiesFile));
        _log(MsgHandler.getString("163", "reading properties file..."));
        try
        {
            // A failure here may happen before the logger exists, so the error goes to stdout
            // through _log rather than the logger.
            _getConfigurationAndLogger(propertiesFile);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            String msg = MessageFormat.format(MsgHandler.getString("164", "Error starting up resource manager: {0}"), exp);
            _log(msg);
            throw new Exception(msg);
        }
        // From here on the logger has been started, so errors are queued to it instead of only
        // printed.
        log.enqueueAll(2, 0, "RMServer", 1, null, MsgHandler.getString("165", "starting resource manager"));
        try
        {
            _log(MsgHandler.getString("166", "starting deployer..."));
            // Returns null when remote deployment is disabled, and that null factory is handed on
            // to the adapter and ResMgr.
            deployerFactory = _startDeployer(log, rmConfig.getDeployer(), rmConfig.getDeployerParams(), rmConfig.isEnableRemoteDeployment());
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            String msg = MessageFormat.format(MsgHandler.getString("167", "error starting deployer: {0}"), exp);
            log.enqueueAll(0, 0, "RMServer", 1, null, msg);
            throw new Exception(msg);
        }
        
        System.out.println("log level: "+ RMServer.log.getLevel());
        // Plugin loggers are built only when configured; otherwise pluginLoggerInstance keeps its
        // earlier value, null on a first start, and that is what the adapter receives.
        if(RMConfiguration.getPluginLogConfigured()){
        	createLoggerInstances();
        }
        System.out.println("log level: "+ RMServer.log.getLevel());
        try
        {
            adapter = new DeploymentAdapter(new File(rmConfig.getVarDirectory()), log, rmConfig.isEnableRemoteDeployment(), rmConfig.isEnableVersioning(), deployerFactory, pluginLoggerInstance);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            String msg = MessageFormat.format(MsgHandler.getString("168", "Exception caught creating new DeploymentAdapter: {0}"), e.toString());
            _log(msg);
            log.flush();
            throw new Exception(msg);
        }
        
        String hostName = ActivatorUtils.getHostName();
        PoolLoadBalancer balancer = new PoolLoadBalancerImpl();
        balancer.init(new ResMgrLoggerSimpleLogger(log), hostName, null);
        // Lends system database connections to the pool manager; borrow asks DBUtils with false,
        // and each borrowed connection is meant to come back through release.
        PoolManager.DBProvider dbProvider = new PoolManager.DBProvider()
        {

            public void release(Connection connection)
            {
                DBUtils.releaseSystemDBConnection(connection);
            }

            public Connection borrow()
                throws RMConnectivityException
            {
                return DBUtils.getSystemDBConnection(false);
            }

        };
        PoolManager pm = new PoolManager(new ResMgrLoggerSimpleLogger(log), dbProvider, balancer, hostName, new ProviderPARPluginPoolingData(adapter), rmConfig.getPMConfiguration());
        // Attached after construction because the pool manager's pooling data already wraps this
        // adapter, so neither can be built with the other passed in.
        adapter.setPoolManager(pm);
        // Static setting on Recover, assigned before ResMgr is built so it is already in place
        // when the manager starts using recovery.
        Recover.saveOldTrans = rmConfig.isSaveOldTransactions();
        ResMgr mgr = new ResMgr(RMServer.log, adapter, deployerFactory, pm, rmConfig);
        mgr.addGracefulShutdownHook();
        log.enqueue(3, 0, "RMServer", 1, null, "connecting to port " + rmConfig.getPort());
        try
        {
            // Creates a fresh registry inside this JVM; if the port is already taken this throws a
            // RemoteException subclass, handled by the first catch below. The bind URL has no
            // host, so it names the local registry.
            java.rmi.registry.LocateRegistry.createRegistry(rmConfig.getPort());
            hpiaRM = new HPIAResourceManagerImpl(mgr);
            mgr.setRemoteObject(hpiaRM);
            Naming.bind("//:" + rmConfig.getPort() + "/HPIAResourceManager", hpiaRM);
        }
        catch (java.rmi.RemoteException e)
        {
            String msg = MessageFormat.format(MsgHandler.getString("169", "RemoteException caught: {0}"), e.toString());
            System.out.println(msg);
            log.enqueue(0, 0, "RMServer", -1, null, msg);
            log.flush();
            throw new Exception(msg);
        }
        catch (java.rmi.AlreadyBoundException abex)
        {
            String msg = MessageFormat.format(MsgHandler.getString("170", "A process is already bound to port {0}"), Integer.toString(rmConfig.getPort()));
            System.out.println(msg);
            log.enqueue(0, 0, "RMServer", -1, null, msg);
            log.flush();
            throw new Exception(msg);
        }
        catch (java.net.MalformedURLException me)
        {
            String msg = MessageFormat.format(MsgHandler.getString("171", "MalformedURLException caught: {0}"), me.toString());
            System.out.println(msg);
            log.enqueue(0, 0, "RMServer", -1, null, msg);
            log.flush();
            throw new Exception(msg);

        }
        log.enqueueAll(2, 0, "RMServer", 1, null, MessageFormat.format(MsgHandler.getString("172", "Successfully started RMI interface to Resource Manager on port {0}. Waiting for invocations"), Integer.toString(rmConfig.getPort())));
        _log(MsgHandler.getString("173", "Ready.  Check log file for details."));
        // Published only after the RMI binding succeeds; until then ResMgrHandle holds no manager
        // and addWaitingThread would throw a NullPointerException.
        ResMgrHandle.setResMgrHandle(mgr);
        stdOut.setType(MsgHandler.getString("174", "output"));
        isServiceStarted = true;
    }

    private void _getConfigurationAndLogger(String confFile) throws Exception
    {
        // The two system properties are set before the database module and logger are created, so
        // code run during those steps sees the configured values.
        rmConfig = RMConfiguration.getConfiguration(new File(confFile));
        System.setProperty("hpia.cache_expiration", rmConfig.getCacheExpiration());
        System.setProperty("hpia.plugin_monitor_poll_interval", rmConfig.getPluginMonitorPollInterval());
        // The database module is loaded before the logger, so a database failure surfaces through
        // start's stdout error path.
        loadResMgrDBPool();
        // The logger class is named in the configuration and created through its no-argument
        // constructor; all setters must run before log.start below.
        log = (Logger)Class.forName(rmConfig.getLogClassName()).newInstance();
        _log(MsgHandler.getString("175", "starting logger..."));
        log.setDirectory(new File(rmConfig.getLogDirectory()));
        log.setLevel(rmConfig.getLogLevel());
        log.setModule("resmgr");
        log.setMaxEntries(rmConfig.getLogMaxEntries());
        log.setMachine(InetAddress.getLocalHost());
        log.setMaxFiles(rmConfig.getLogMaxFiles());
        // The date-time format is applied only when configured and the logger is an HPIALogger;
        // other logger classes keep their own format.
        if(null!=rmConfig.getLogDateTimeFormat()){
        	if(log instanceof HPIALogger){
        		((HPIALogger)log).setDateTimeFormat(rmConfig.getLogDateTimeFormat());
        	}
        }
        log.start();
    }
    
    private void createLoggerInstances() throws Exception{
    	
    	System.out.println(MsgHandler.getString("482", "Creating Plugin Specific Log instances"));
    	
    	// A fresh map on each call, replacing any previous one; entries are keyed by plugin name.
    	pluginLoggerInstance = new HashMap<String, Logger>();
    	
    	HashMap<String, PluginLoggerBean> pluginLoggerBeans = RMConfiguration.getPluginLogger();
    	
    	Set<String> plugins = pluginLoggerBeans.keySet();
    	
    	for (String pluginName: plugins){
    		
    		PluginLoggerBean plbean = pluginLoggerBeans.get(pluginName);
    		
    		// Each plugin logger uses the same class as the main logger but takes directory,
    		// level, size, namespace and file count from its own bean.
    		Logger pluginLogger = (Logger)Class.forName(rmConfig.getLogClassName()).newInstance();
    		
    		pluginLogger.setDirectory(new File(plbean.getDirectory()));
    		pluginLogger.setLevel(plbean.getDebugLevel());
    		pluginLogger.setMaxEntries(plbean.getLogSize());
    		pluginLogger.setMachine(InetAddress.getLocalHost());
    		pluginLogger.setPluginName(pluginName);
    		pluginLogger.setNameSpace(plbean.getNameSpace());
    		pluginLogger.setMaxFiles(plbean.getLogMaxFiles());
    		
    		if(null!=plbean.getLogDateTimeFormat()){
    			if(pluginLogger instanceof HPIALogger){
    				((HPIALogger)pluginLogger).setDateTimeFormat(plbean.getLogDateTimeFormat());
    			}
    		}
    		pluginLogger.start();
    		
    		pluginLoggerInstance.put(pluginName, pluginLogger);
    	}
    	
    }
    
    
    protected static String dbClassName;
    protected static HashMap dbParams;

    /**
     * Records the class name and parameters in static fields as well, then creates the module
     * reflectively and initialises it with those parameters.
     */
    static protected void loadResMgrDBPool()
        throws Exception
    {
        dbClassName = rmConfig.getDatabaseClassName();
        resmgr_db = (DatabaseModule)Class.forName(rmConfig.getDatabaseClassName()).newInstance();
        dbParams = rmConfig.getDatabaseParams();
        resmgr_db.init(rmConfig.getDatabaseParams());
    }

    private ScriptDeployerFactory _startDeployer(Logger log, String deployer, HashMap deployerParams, boolean remoteDeployment)
        throws Exception
    {
        // The choice pattern maps 0 to "disabled" and 1 to "enabled"; remoteDeployment true passes
        // 1.
        log.enqueueAll(2, 0, "RMServer", 1, null, MessageFormat.format(MsgHandler.getString("176", "Remote script and file deployment is {0, choice, 0#disabled| 1#enabled}"), remoteDeployment ? new Integer(1) : new Integer(0)));
        if(remoteDeployment)
        {
            log.enqueue(3, 0, "RMServer", 1, null, MsgHandler.getString("177", "starting deployer factory"));
            // The factory class is named in the configuration; its parameters are wrapped in an
            // AttributeTable before init.
            ScriptDeployerFactory factory = (ScriptDeployerFactory)Class.forName(deployer).newInstance();
            factory.init(new AttributeTable(deployerParams));
            return factory;
        } else
        {
            return null;
        }
    }

    protected void stop()
    {
    }

    /**
     * Prints to whatever System.out is at the time, which after start has begun is the
     * RMPrintStream installed there.
     */
    static void _log(String msg)
    {
        System.out.println(msg);
    }

    /**
     * Null until start has completed the configuration step.
     */
    public static Logger getLogger()
    {
        return log;
    }

    public static DatabaseModule getDBThread()
    {
        return resmgr_db;
    }

    public static String getConfFile()
    {
        return propertiesFile;
    }

    public String getPropertiesFile()
    {
        return propertiesFile;
    }

    /**
     * Takes effect only if called before start, since start reads the path once.
     */
    public void setPropertiesFile(String file)
    {
        propertiesFile = file;
    }
    
	public void setJbossDeployDirectory(String dir) {
		if(dir!=null) {
			System.setProperty("jboss.server.default.deploy", dir);
		}
	}
	public String getJbossDeployDirectory() {
		return System.getProperty("jboss.server.default.deploy");
	}
	  
	
    public void setActivatorDirConfig(String dir) {
		if(dir!=null) {
			System.setProperty("activator.dir.config", dir);
		}
	}
    public void setActivatorDirVar(String dir) {
		if(dir!=null) {
			System.setProperty("activator.dir.var", dir);
		}
	}
    public String getActivatorDirVar() {
		return System.getProperty("activator.dir.var");
	}
	
	public String getActivatorDirConfig() {
		return System.getProperty("activator.dir.config");
	}
	
	    
    /**
     * Writes the same system property as setJbossDeployDirectory; both names read and write one
     * value.
     */
    public void setJbossDeployDir(String dir) {
		if(dir!=null) {
			System.setProperty("jboss.server.default.deploy", dir);
		}
	}


	public String getJbossDeployDir() {
		return System.getProperty("jboss.server.default.deploy");
	}
	

	
	
	
	
	public void setActivatorSSHUsername(String identity) {
		if(identity!=null) {
			System.setProperty("activator.ssh.username", identity);
		}
	}
	public String getActivatorSSHUsername() {
		return System.getProperty("activator.ssh.username");
	}
  	public void setActivatorSSHIdentity(String identity) {
		if(identity!=null) {
			System.setProperty("activator.ssh.identity", identity);
		}
	}
	public String getActivatorSSHIdentity() {
		return System.getProperty("activator.ssh.identity");
	}

	
	
    public static void main(String args[])
    {
        RMServer rm = new RMServer();
        // Exactly one argument is taken as the configuration path; zero or several arguments fall
        // back to resmgr.xml.
        if(args.length == 1)
            propertiesFile = args[0];
        else
            propertiesFile = PROPERTIES_FILE;
        
        try
        {
        	// A start failure is printed and logged to stdout, not rethrown, so main returns
        	// normally.
        	rm.start();
        }
        catch(Exception e)
        {
            _log(MsgHandler.getString("178", "Error starting Resource Manager!  Check log files for details."));
            e.printStackTrace();
            _log(MessageFormat.format(MsgHandler.getString("179", "Error:: - {0}"), e));
        }
    }

	/**
	 * @return the pluginLoggerInstance
	 */
	public static HashMap<String,Logger> getPluginLoggerInstance() {
		// Null until plugin loggers have been created, which happens only when plugin logging is
		// configured.
		return pluginLoggerInstance;
	}

	/**
	 * @param pluginLoggerInstance the pluginLoggerInstance to set
	 */
	public static void setPluginLoggerInstance(
			HashMap<String,Logger> pluginLoggerInstance) {
		RMServer.pluginLoggerInstance = pluginLoggerInstance;
	}

}
