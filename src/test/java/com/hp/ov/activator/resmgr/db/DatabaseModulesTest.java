/*
 * Runs RMServer inside this JVM against an H2 server and a configuration written from the sample,
 * then drives the database connection modules directly with parameter maps built from the sample's
 * database parameters. Static setup shares the database, the RMI port, a JNDI folder for
 * simple-jndi and the server's MBean object across all tests. Each module test picks its own
 * database name, so the session counts it reads from H2 belong to it alone. Child JVMs run the
 * JNDI configuration and the controller where a separate process is needed.
 */
package com.hp.ov.activator.resmgr.db;

import static com.hp.ov.activator.resmgr.TestSupport.PASSWORD;
import static com.hp.ov.activator.resmgr.TestSupport.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.resmgr.TestSupport;
import com.hp.ov.activator.resmgr.exception.RMConfigException;
import com.hp.ov.activator.resmgr.kernel.DBUtilsObjectWrapper;
import com.hp.ov.activator.resmgr.kernel.RMConfiguration;
import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;
import com.hp.ov.activator.resmgr.rmi.ResMgrController;
import com.hp.ov.activator.util.DSDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.h2.tools.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database modules, the database helpers, the reload and the MBean attributes, with RMServer
 * running in this JVM (the modules log through its logger) against the sample configuration.
 */
class DatabaseModulesTest
{
    /**
     * These system properties let a child JVM resolve JNDI names through simple-jndi, with /
     * separating the parts of a name.
     */
    private static final String[] JNDI = {"-Djava.naming.factory.initial=org.osjava.sj.SimpleJndiContextFactory", "-Dorg.osjava.sj.delimiter=/"};

    @TempDir
    static File dir;
    static Server db;
    static int rmPort;
    static File jndiRoot;
    static HashMap<String, String> sample;
    static RMServer service;

    @BeforeAll
    static void startServer() throws Exception
    {
        db = TestSupport.startDatabase(dir);
        rmPort = TestSupport.freePort();
        File config = TestSupport.writeConfig(dir, db.getPort(), rmPort);
        // The sample's database parameters are read once and serve as the base that params copies
        // for each module test.
        sample = RMConfiguration.getConfiguration(config).getDatabaseParams();
        jndiRoot = new File(dir, "jndi");
        // Port 0 changes only the database port, so the datasource file points at the test server.
        copyWithPorts("conf/jndi/jdbc/ResMgrDS.properties", new File(jndiRoot, "jdbc/ResMgrDS.properties"), 0);
        // the MBean as an application server makes it; main then sets the configuration path
        service = new RMServer();
        // The tests below reach this server over RMI at rmPort and through RMServer.getLogger.
        RMServer.main(new String[] {config.getPath()});
    }

    /** Copies the sample file with the test's database port, and with RMI port and var folder when port is not 0. */
    static void copyWithPorts(String sampleFile, File copy, int port) throws Exception
    {
        // Every :1521: in the sample becomes the test database's port.
        String text = new String(Files.readAllBytes(Paths.get(sampleFile)), StandardCharsets.UTF_8).replace(":1521:", ":" + db.getPort() + ":");
        if (port != 0)
            text = text.replace("<Port>3099</Port>", "<Port>" + port + "</Port>").replace(">var", ">" + copy.getParent() + "/var");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The sample's database parameters on the named database, changed by (name, value) pairs; null drops one. */
    static HashMap<String, String> params(String database, String... pairs)
    {
        // Each call makes a fresh copy, so changes made by one test never reach the shared sample.
        HashMap<String, String> params = new HashMap<String, String>(sample);
        params.put("database_name", database);
        for (int i = 0; i < pairs.length; i += 2)
        {
            // A null value removes the name, which is how the tests leave out a parameter.
            if (pairs[i + 1] == null)
                params.remove(pairs[i]);
            else
                params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /** The connections other sessions hold open on the named database of the test server. */
    static int sessions(String database) throws Exception
    {
        // The query's own connection is one of the sessions, hence the minus one. Each database
        // name on the server is a separate H2 database.
        try (Connection con = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + db.getPort() + "/" + database, USER, PASSWORD);
             ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) - 1 FROM INFORMATION_SCHEMA.SESSIONS"))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    static void await(Callable<Boolean> condition) throws Exception
    {
        // Tries up to 100 times, 100 ms apart, about ten seconds in all. The final check turns a
        // timeout into a failed assertion.
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }

    @Test
    void simpleModuleReplacesBrokenWornAndOverdueConnections() throws Exception
    {
        ResMgrSimpleDatabaseConnectionManager module = new ResMgrSimpleDatabaseConnectionManager();
        // One connection, handed out at most twice, with timeout 1 for a connection that is held
        // too long.
        module.init(params("worn", "connections", "1", "max_usages", "2", "timeout", "1"));
        Connection broken = module.getConnection();
        module.releaseConnection(broken);
        // Closing the released connection behind the module's back breaks it, so the next request
        // must get a new one.
        broken.close();
        Connection worn = module.getConnection();
        assertNotSame(broken, worn);

        module.releaseConnection(worn);
        // With max_usages 2, worn was handed out once above and once here, so the third request
        // below replaces and closes it.
        assertSame(worn, module.getConnection());
        module.releaseConnection(worn);
        Connection overdue = module.getConnection();
        assertNotSame(worn, overdue);
        assertTrue(worn.isClosed());

        // overdue is never released, so the module closes it after its timeout. The next request
        // then gets a new connection, leaving one session open.
        await(overdue::isClosed);
        assertNotSame(overdue, module.getConnection());
        assertEquals(1, sessions("worn"));
    }

    @Test
    void simpleModuleReconfigureResizesAndReportsReadOnlyChanges() throws Exception
    {
        HashMap<String, String> params = params("sized", "connections", "2");
        ResMgrSimpleDatabaseConnectionManager module = new ResMgrSimpleDatabaseConnectionManager();
        module.init(params);
        // init opens the connections at once, so two sessions exist before any request.
        assertEquals(2, sessions("sized"));
        params.put("connections", "4");
        assertTrue(module.reconfigure(params));
        assertEquals(4, sessions("sized"));
        params.put("connections", "1");
        assertTrue(module.reconfigure(params));
        // Lowering may close connections after reconfigure has returned, hence the wait rather
        // than a direct check.
        await(() -> sessions("sized") == 1);

        // a connection in use counts: lowering closes the idle one only
        params.put("connections", "2");
        assertTrue(module.reconfigure(params));
        Connection inUse = module.getConnection();
        params.put("connections", "1");
        assertTrue(module.reconfigure(params));
        await(() -> sessions("sized") == 1);
        // The pause shows that the count stays at one: the connection in use is not closed to meet
        // the new size.
        Thread.sleep(300);
        assertEquals(1, sessions("sized"));
        // a refused value leaves the old one: the broken connection is still replaced
        params.put("connections", "0");
        // Zero is refused with an exception, and the size stays 1.
        assertThrows(RMConfigException.class, () -> module.reconfigure(params));
        inUse.close();
        module.releaseConnection(inUse);
        // The broken connection released here must be replaced at size 1. The preemptive timeout
        // fails the test instead of hanging if no connection comes.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), module::getConnection).isValid(1));

        // Changing any one of these four read-only parameters makes reconfigure return false.
        for (String name : new String[] {"user", "password", "driver", "timeout"})
            assertFalse(module.reconfigure(params("sized", "connections", "1", name, "1")), name);
        // a read-only parameter left out counts as unchanged
        HashMap<String, String> connectionsOnly = new HashMap<String, String>();
        connectionsOnly.put("connections", "1");
        assertTrue(module.reconfigure(connectionsOnly));
    }

    @Test
    void simpleModuleNamesMissingParametersAndABadConnectionsValue()
    {
        // A password made of one blank is rejected with the combined user-and-password message.
        assertEquals("user and password are mandatory parameters to configure a database access.", initError(params("e", "password", " ")));
        for (String name : new String[] {"driver", "server_name", "port_number", "database_name"})
            assertEquals(name + " is a mandatory parameter.", initError(params("e", name, null)));
        String bad = initError(params("e", "connections", "five"));
        // The message for a non-numeric count starts with its fixed text and quotes the value
        // given.
        assertTrue(bad.startsWith("number of connections (") && bad.contains("five"), bad);
    }

    static String initError(HashMap<String, String> params)
    {
        return assertThrows(RMConfigException.class, () -> new ResMgrSimpleDatabaseConnectionManager().init(params)).getMessage();
    }

    @Test
    void jndiConfigurationStartsRMServer() throws Exception
    {
        File serverDir = new File(dir, "jndi-server");
        copyWithPorts("conf/resmgr-jndi.xml", new File(serverDir, "resmgr.xml"), TestSupport.freePort());
        // The child's simple-jndi root is the folder where setup copied the datasource file, so
        // the JNDI configuration finds its datasource there.
        TestSupport.Child server = new TestSupport.Child(JNDI[0], JNDI[1], "-Dorg.osjava.sj.root=" + jndiRoot, "com.hp.ov.activator.resmgr.kernel.RMServer", new File(serverDir, "resmgr.xml").getPath());
        assertTrue(server.awaitOutput("Ready."), server.output());
        // The controller finds the server through resmgr.xml in serverDir, so status and stop
        // reach this child and not the server running in this JVM.
        assertTrue(TestSupport.controller(serverDir, "status").output().contains("Resource Manager is running"));
        TestSupport.controller(serverDir, "stop");
        server.awaitEnd();
    }

    @Test
    void jndiModuleNeedsABoundNameAndReportsARenamedOne() throws Exception
    {
        // These properties stay set for the rest of this JVM, so the module here resolves names
        // through the same JNDI folder.
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.SimpleJndiContextFactory");
        System.setProperty("org.osjava.sj.delimiter", "/");
        System.setProperty("org.osjava.sj.root", jndiRoot.getPath());
        ResMgrOracleDatabaseConnectionManager module = new ResMgrOracleDatabaseConnectionManager();
        HashMap<String, String> params = new HashMap<String, String>();
        assertEquals("The datasource_jndi_name parameter was not found and is mandatory.", assertThrows(RMConfigException.class, () -> module.init(params)).getMessage());
        params.put("datasource_jndi_name", "jdbc/NotBound");
        // A name that is given but not bound fails too; its message is not checked.
        assertThrows(RMConfigException.class, () -> module.init(params));

        params.put("datasource_jndi_name", "jdbc/ResMgrDS");
        module.init(params);
        Connection con = module.getConnection();
        assertTrue(con.isValid(1));
        module.releaseConnection(con);
        // Reconfiguring with the same name succeeds, while a different name makes reconfigure
        // return false.
        assertTrue(module.reconfigure(params));
        params.put("datasource_jndi_name", "jdbc/OtherDS");
        assertFalse(module.reconfigure(params));
    }

    @Test
    void reloadConfigurationAppliesLevelAndConnectionsAndReportsReadOnlyChanges() throws Exception
    {
        HPIAResourceManager rm = TestSupport.lookup(rmPort);
        // Each writeConfig starts again from the sample. Here the log level goes from 2 to 4 and
        // the connections from 5 to 3.
        TestSupport.writeConfig(dir, db.getPort(), rmPort, "<Level>2</Level>", "<Level>4</Level>", "\"connections\">5", "\"connections\">3");
        assertTrue(rm.reloadConfiguration());
        assertEquals(4, RMServer.getLogger().getLevel());
        // The pool on the server's own database shrinks to three sessions.
        await(() -> sessions("ovsa") == 3);

        // This rewrite also brings the file back to level 2 and five connections, but the changed
        // password, a read-only parameter, makes reload report false.
        TestSupport.writeConfig(dir, db.getPort(), rmPort, "\"password\">PASSWORD", "\"password\">changed");
        assertFalse(rm.reloadConfiguration());
    }

    @Test
    void dbUtilsHandOutSystemConnectionsAndOpenJbossDatasources() throws Exception
    {
        // The flag sets auto-commit on the connection handed out: false here, and true through the
        // wrapper below.
        Connection con = DBUtils.getSystemDBConnection(false);
        assertFalse(con.getAutoCommit());
        DBUtils.releaseSystemDBConnection(con);
        DBUtilsObjectWrapper wrapper = new DBUtilsObjectWrapper();
        con = wrapper.getSystemDBConnection(true);
        assertTrue(con.getAutoCommit());
        wrapper.releaseSystemDBConnection(con);

        File deploy = new File(dir, "deploy");
        deploy.mkdirs();
        // Creates a deploy folder holding one datasource file whose thin URL points at the test
        // database.
        Files.write(new File(deploy, "resmgr-ds.xml").toPath(), ("<datasources><local-tx-datasource><jndi-name>ResMgrDS</jndi-name>"
                + "<connection-url>jdbc:oracle:thin:@localhost:" + db.getPort() + ":ovsa</connection-url>"
                + "<driver-class>oracle.jdbc.driver.OracleDriver</driver-class></local-tx-datasource></datasources>").getBytes(StandardCharsets.UTF_8));
        String config = service.getActivatorDirConfig();
        service.setJbossDeployDir(deploy.getPath());
        // Setting the deploy folder leaves the activator configuration folder as it was.
        assertEquals(config, service.getActivatorDirConfig());
        // An unknown JNDI name gives null rather than an exception.
        assertNull(DBUtils.getDataSourceDetails("OtherDS"));
        DSDetails details = DBUtils.getDataSourceDetails("ResMgrDS");
        // The datasource file carries no user or password, so both are filled in before
        // connecting.
        details.username = USER;
        details.password = PASSWORD;
        try (Connection direct = DBUtils.getDBConnection(details))
        {
            assertTrue(direct.isValid(1));
        }
        details.driver = "no.such.Driver";
        // A driver class that cannot be loaded gives null.
        assertNull(DBUtils.getDBConnection(details));
    }

    @Test
    void controllerFindsThePortInTheActivatorConfigFolder() throws Exception
    {
        // The controller reads the RMI port from resmgr.xml in this folder, which setup wrote, and
        // prints the status to System.out. System.out is captured here and restored in finally.
        service.setActivatorDirConfig(dir.getPath());
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try
        {
            ResMgrController.main(new String[] {"status"});
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(text.toString().contains("Resource Manager is running"), text.toString());
    }
}
