/*
 * Tests PoolImpl's borrowing with the sample PAR's default JDBC connection factory. The PAR is
 * built once with PoolRmiTest's helper and deployed to get the "demo" context. Each test builds a
 * fresh pool from PoolRmiTest.config, fills in the provider timeouts and resumes it. The tests
 * cover reuse after release, closing on discard, the borrowing timeout, suspend and resume, stop
 * and kill, and how provider limits sum. borrowLater parks a borrow call on another thread so a
 * test can act while it waits.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.pooling.PoolState;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.util.StdoutSimpleLogger;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.Connection;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PoolImpl's borrowers, with the sample PAR's JDBC connection factory, and its connection limit.
 */
public class PoolBorrowTest
{
    private static PARContext sample;

    @BeforeAll
    static void deploySamplePar() throws Exception
    {
        File var = Files.createTempDirectory("pools").toFile();
        PoolRmiTest.buildSamplePar(var);
        // Every pool below takes its class loader and default connection factory from this
        // context.
        sample = new DeploymentAdapter(var, new Logger(), false, true, null, null).getPARContext("demo");
    }

    /**
     * A running pool of the sample PAR, with the timeouts that the pool manager would fill in.
     */
    private static PoolImpl pool(long borrowingTimeout, Integer... maxConnections) throws Exception
    {
        // Each maxConnections value gives one provider, as the last test's sums show, and the
        // borrowing timeout is in milliseconds.
        PoolConfigurationDescriptor config = PoolRmiTest.config("b", borrowingTimeout, maxConnections);
        for (PoolConnectionProviderConfigurationDescriptor provider : config.getConnectionProviderConfigurations())
        {
            // names no factory of its own: the PAR's default
            provider.setConnectionFactory("");
            // Gives every creation and destruction step 5 seconds.
            provider.setInitTOut(5000L);
            provider.setCreationTOut(5000L);
            provider.setVerificationTOut(5000L);
            provider.setCleanDestructionTOut(5000L);
            provider.setForcedDestructionTOut(5000L);
            provider.setIdleConnTimeout(0L);
            provider.setInUseConnTimeout(0L);
            provider.setCleanupDelay(0L);
        }
        PoolImpl pool = new PoolImpl(new StdoutSimpleLogger(), config, sample.getClassLoader(), sample.getDefaultConnectionFactory(), sample);
        // A new pool is resumed before it is handed back; every test starts from a running pool.
        pool.resume();
        return pool;
    }

    private static Future<Connection> borrowLater(PoolImpl pool) throws Exception
    {
        // The borrow runs on its own thread. The 200 ms sleep lets it reach the waiting state
        // before the test checks it, so these tests depend on that timing.
        Future<Connection> borrowed = Executors.newSingleThreadExecutor().submit(pool::borrow);
        Thread.sleep(200);
        return borrowed;
    }

    @Test
    void borrowReleaseAndDiscard() throws Exception
    {
        PoolImpl pool = pool(1000, 2);
        Connection connection = pool.borrow();
        assertTrue(connection.equals(connection));
        // The wrapped object is reached by reflection through its getConnection method, to check
        // the real JDBC connection underneath.
        Object jdbc = ((FailureManagementConnectionWrapper) connection).getWrapped();
        java.sql.Connection sql = (java.sql.Connection) jdbc.getClass().getMethod("getConnection").invoke(jdbc);
        assertTrue(sql.isValid(1));
        assertEquals(1L, pool.getPoolStatus().getActiveConnCount());
        pool.release(connection);
        assertEquals(0L, pool.getPoolStatus().getActiveConnCount());
        // After release the same wrapper object is handed out again, so released connections are
        // reused.
        assertSame(connection, pool.borrow());
        pool.discard(connection);
        assertEquals(0L, pool.getPoolStatus().getActiveConnCount());
        // Discard takes the connection out of the pool and closes the JDBC connection under it.
        assertTrue(sql.isClosed());
    }

    @Test
    void exhaustedOnceTheBorrowingTimeoutPasses() throws Exception
    {
        PoolImpl pool = pool(300, 1);
        // With a limit of 1 this borrow holds the only connection, so the next one must wait.
        pool.borrow();
        long start = System.currentTimeMillis();
        assertThrows(PoolExhaustedException.class, pool::borrow);
        // The second borrow gives up after the 300 ms timeout; the lower bound of 250 leaves slack
        // for timer precision.
        assertTrue(System.currentTimeMillis() - start >= 250);
    }

    @Test
    void suspendBlocksBorrowersUntilResume() throws Exception
    {
        PoolImpl pool = pool(1000, 1);
        // Suspending and resuming with the same label; the parked borrower is counted in the
        // suspended queue until then.
        pool.suspend("exclusion 1");
        Future<Connection> borrowed = borrowLater(pool);
        assertFalse(borrowed.isDone());
        assertEquals(1L, pool.getPoolStatus().getSuspendedQueueReqCount());
        pool.resume("exclusion 1");
        assertNotNull(borrowed.get(5, TimeUnit.SECONDS));
    }

    @Test
    void stopAndKillRefuseBorrowers() throws Exception
    {
        PoolImpl stopped = pool(1000, 1);
        stopped.suspend();
        Future<Connection> parked = borrowLater(stopped);
        // Stopping a suspended pool refuses the parked borrower with PoolClosedException, wrapped
        // in ExecutionException by the future, and refuses later borrows too.
        stopped.stop();
        ExecutionException refused = assertThrows(ExecutionException.class, () -> parked.get(5, TimeUnit.SECONDS));
        assertTrue(refused.getCause() instanceof PoolClosedException);
        assertThrows(PoolClosedException.class, stopped::borrow);

        PoolImpl killed = pool(1000, 1);
        killed.borrow();
        // Kill is issued while a connection is still out. STOPPED arrives later, so the state is
        // polled up to 50 times at 100 ms, about 5 seconds.
        killed.kill();
        for (int i = 0; i < 50 && killed.getPoolStatus().getPoolState() != PoolState.STOPPED; i++)
            Thread.sleep(100);
        assertEquals(PoolState.STOPPED, killed.getPoolStatus().getPoolState());
        assertThrows(PoolClosedException.class, killed::borrow);
    }

    @Test
    void maxConnectionsAddUpUnlessAProviderIsUnlimited() throws Exception
    {
        // Limits add up, 2 + 3 = 5, but a single provider at -1 makes the whole pool report -1.
        assertEquals(5L, pool(1000, 2, 3).getPoolStatus().getMaxConnCount());
        assertEquals(-1L, pool(1000, 2, -1).getPoolStatus().getMaxConnCount());
    }
}
