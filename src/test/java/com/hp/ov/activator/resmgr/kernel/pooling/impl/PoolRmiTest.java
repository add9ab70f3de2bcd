/*
 * Starts an H2 database, builds the sample PAR with the JDK's javac and jar, launches a
 * resource-manager server process against both, and drives pool lifecycle calls through its RMI
 * interface. The three static fields are shared by every test. start must run before any test, and
 * stop ends the server before the database it uses. Each test works on its own pool name so the
 * tests do not see each other's pools on the shared server. config builds the descriptors, and
 * info and status read running pools back.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolState;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolStatusDescriptor;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.TestSupport;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;
import com.hp.ov.activator.util.ActivatorUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pool calls through the RMI object of a running RMServer, with the sample PAR's connection
 * factory.
 */
public class PoolRmiTest
{
    private static Server db;
    private static TestSupport.Child server;
    /**
     * Remote stub obtained in start. stop calls shutdown on it first, then waits for the child
     * process, and only then stops the database.
     */
    private static HPIAResourceManager rm;

    @BeforeAll
    static void start() throws Exception
    {
        // The one temp directory holds the database files and var/par, and writeConfig is given
        // the same directory.
        File dir = Files.createTempDirectory("pools").toFile();
        db = TestSupport.startDatabase(dir);
        // Two rows: this host online and a second node offline. The enable test expects its pool
        // to run here.
        try (Connection con = TestSupport.connect(db))
        {
            // this node is the only online one
            con.createStatement().executeUpdate("INSERT INTO CLUSTERNODELIST VALUES ('" + ActivatorUtils.getHostName() + "', 1, 0), ('offline-node', 0, 0)");
        }
        // The port is chosen before the server starts so that writeConfig and lookup agree on it.
        int port = TestSupport.freePort();
        // The jar is placed under dir/var before the server process is launched.
        buildSamplePar(new File(dir, "var"));
        server = TestSupport.startServer(TestSupport.writeConfig(dir, db.getPort(), port));
        rm = TestSupport.lookup(port);
    }

    @AfterAll
    static void stop() throws Exception
    {
        rm.shutdown();
        server.awaitEnd();
        db.stop();
    }

    /**
     * Builds the sample PAR into var/par/demo-1.0.jar with the README's commands.
     */
    static void buildSamplePar(File var) throws Exception
    {
        // Takes the tools from the JDK running the tests.
        String bin = System.getProperty("java.home") + "/bin/";
        File classes = Files.createTempDirectory("demo").toFile();
        // --release 8 compiles against the Java 8 API; the test classpath lets the PAR sources see
        // the resource-manager types.
        List<String> javac = new ArrayList<String>(Arrays.asList(bin + "javac", "--release", "8", "-cp", System.getProperty("java.class.path"), "-d", classes.getPath()));
        // The path is relative to the working directory; if stubs/par/demo is absent, listFiles
        // returns null and the loop throws NullPointerException.
        for (File source : new File("stubs/par/demo").listFiles())
            javac.add(source.getPath());
        // Creates var/par so jar has a directory to write demo-1.0.jar into.
        new File(var, "par").mkdirs();
        // Runs javac, then jar, each of which must exit with 0; jar packs the compiled classes
        // together with stubs/par/META-INF.
        for (List<String> command : Arrays.asList(javac, Arrays.asList(bin + "jar", "cf", var + "/par/demo-1.0.jar", "-C", classes.getPath(), ".", "-C", "stubs/par", "META-INF")))
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * A pool of the sample PAR, one provider of in-memory H2 connections per maximum given.
     */
    static PoolConfigurationDescriptor config(String id, long borrowingTimeout, Integer... maxConnections)
    {
        PoolConfigurationDescriptor config = new PoolConfigurationDescriptor();
        config.setPoolID(new PoolID(id));
        config.setPluginName("demo");
        config.setBorrowingTimeout(borrowingTimeout);
        for (Integer max : maxConnections)
        {
            PoolConnectionProviderConfigurationDescriptor provider = new PoolConnectionProviderConfigurationDescriptor();
            // Names come from the list size before the add, so config("e", 1000, 2, 3) yields p0
            // with max 2 and p1 with max 3.
            provider.setName("p" + config.getConnectionProviderConfigurations().size());
            // "jdbc:h2:mem:" is H2's unnamed in-memory URL, where each connection gets a private
            // database. With no maxima given, the pool has no providers at all.
            provider.setProviderParameters("jdbc:h2:mem:");
            provider.setMaxConnections(max);
            config.getConnectionProviderConfigurations().add(provider);
        }
        return config;
    }

    private static PoolID id(String name)
    {
        return new PoolID(name);
    }

    private static List<?> info(String name) throws Exception
    {
        // The test expects an empty list when the pool is not running.
        return rm.getRunningPoolsInfo(Collections.singletonList(id(name)));
    }

    private static PoolStatusDescriptor status(String name) throws Exception
    {
        // get(0) throws IndexOutOfBoundsException if the pool is not running, so status is only
        // used where a running pool is expected.
        return rm.getRunningPoolsInfo(Collections.singletonList(id(name))).get(0).getStatus();
    }

    @Test
    void enableStartsThePoolOnTheOnlineNodeAndDisableRemovesIt() throws Exception
    {
        // createPool only defines the pool, so nothing runs yet. Once it is enabled, the maximum
        // is 2 + 3 = 5.
        rm.createPool(config("e", 1000, 2, 3));
        assertTrue(info("e").isEmpty());
        rm.enablePool(id("e"));
        assertEquals(PoolState.RUNNING, status("e").getPoolState());
        assertEquals(5L, status("e").getMaxConnCount());
        rm.disablePool(id("e"));
        assertTrue(info("e").isEmpty());
    }

    @Test
    void unregisterRefusesARunningPool() throws Exception
    {
        // registerPool leaves the pool running at once, which is why unregisterPool is refused
        // until stopPool.
        rm.registerPool(config("r", 1000, 2));
        assertThrows(PoolRunningException.class, () -> rm.unregisterPool(id("r")));
        rm.stopPool(id("r"));
        rm.unregisterPool(id("r"));
        assertTrue(info("r").isEmpty());
    }

    @Test
    void suspendResumeAndKill() throws Exception
    {
        rm.registerPool(config("s", 1000, 2));
        // resumePool is given the same reason string that suspendPool received.
        rm.suspendPool(id("s"), "exclusion 1");
        assertEquals(PoolState.SUSPENDED, status("s").getPoolState());
        rm.resumePool(id("s"), "exclusion 1");
        assertEquals(PoolState.RUNNING, status("s").getPoolState());
        rm.killPool(id("s"));
        // The kill takes effect asynchronously, so this polls up to 50 × 100 ms, about 5 s.
        for (int i = 0; i < 50 && status("s").getPoolState() != PoolState.STOPPED; i++)
            Thread.sleep(100);
        assertEquals(PoolState.STOPPED, status("s").getPoolState());
    }

    @Test
    void anAtomicTaskBorrowsFromThePoolThatRunsOnItsNode() throws Exception
    {
        rm.registerPool(config("t", 1000, 1));
        // The pool name goes in args[0]. After the task, the active count of 0 shows the
        // connection came back to the pool.
        ExecutionDescriptor borrowed = rm.executeDo("demo.PoolTask", new String[] {"t", "0"}).getExecutionDescriptor();
        assertEquals(0, borrowed.getMajorCode(), borrowed.getDescription());
        assertEquals(0L, status("t").getActiveConnCount());
        // Borrowing from an unknown pool name is expected to give major code 1 rather than an
        // exception.
        assertEquals(1, rm.executeDo("demo.PoolTask", new String[] {"none", "0"}).getExecutionDescriptor().getMajorCode());
        rm.stopPool(id("t"));
        assertTrue(rm.executeDo("demo.PoolTask", new String[] {"t", "0"}).getExecutionDescriptor().getDescription().contains("PoolClosedException"));
    }

    @Test
    void aRunningPoolTakesOnlyMoreConnections() throws Exception
    {
        rm.registerPool(config("c", 1000, 2));
        // Raising the maximum from 2 to 4 is accepted while running; lowering it to 3 or changing
        // the borrowing timeout is refused.
        rm.setPoolConfiguration(config("c", 1000, 4));
        assertEquals(4L, status("c").getMaxConnCount());
        assertThrows(PoolIllegalConfigurationChangeException.class, () -> rm.setPoolConfiguration(config("c", 1000, 3)));
        assertThrows(PoolIllegalConfigurationChangeException.class, () -> rm.setPoolConfiguration(config("c", 2000, 4)));
    }

    @Test
    void definitionsAndTheirFailures() throws Exception
    {
        rm.createPool(config("d", 1000, 2));
        assertThrows(PoolAlreadyCreatedException.class, () -> rm.createPool(config("d", 1000, 2)));
        // updatePool changes the stored definition before it runs, so enabling it gives max 7.
        rm.updatePool(config("d", 1000, 7));
        rm.enablePool(id("d"));
        assertEquals(7L, status("d").getMaxConnCount());
        assertThrows(PoolRunningException.class, () -> rm.deletePool(id("d")));
        rm.disablePool(id("d"));
        rm.deletePool(id("d"));
        // After deletion, enable reports the definition missing, while suspend reports no running
        // pool.
        assertThrows(PoolNotCreatedException.class, () -> rm.enablePool(id("d")));
        assertThrows(PoolNotFoundException.class, () -> rm.suspendPool(id("d"), "exclusion 1"));
        // A configuration with zero providers is expected to be rejected.
        assertThrows(PoolInvalidConfigurationException.class, () -> rm.createPool(config("x", 1000)));
        PoolConfigurationDescriptor unknownFactory = config("x", 1000, 2);
        unknownFactory.getConnectionProviderConfigurations().get(0).setConnectionFactory("demo.NoSuchFactory");
        assertThrows(PoolInvalidConfigurationException.class, () -> rm.createPool(unknownFactory));
    }
}
