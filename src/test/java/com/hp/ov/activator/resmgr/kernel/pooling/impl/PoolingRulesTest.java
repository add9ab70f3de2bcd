/*
 * Checks the pooling building blocks in-process, without a server: turn-taking in an aggregation
 * and relegation of a failing member, removal only once nothing borrowed through a member is out,
 * expropriation clearing the aggregation's borrow tracking, hand-back of a late result from a
 * ceased call, and a timed-out factory call. The Objects factory names objects a1, a2 and so on,
 * so assertions can check exactly which pool served each borrow and in which order.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.AggregatedSelfManagedGenericObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.AggregationObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.SelfManagedGenericObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable;
import com.hp.ov.activator.resmgr.kernel.pooling.util.StdoutSimpleLogger;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.resmgr.pooling.ConnectionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.jupiter.api.Test;

/**
 * The rules of the pooling building blocks.
 */
public class PoolingRulesTest
{
    private static final StdoutSimpleLogger LOGGER = new StdoutSimpleLogger();

    /**
     * Makes objects named by a prefix and a count, and keeps those it destroys.
     */
    private static class Objects extends BasePoolableObjectFactory
    {
        private final String prefix;
        /**
         * Counter behind the names; the pre-increment makes the first object prefix + 1.
         */
        private int made;
        /**
         * Objects passed to destroyObject, in call order.
         */
        final List<Object> destroyed = new ArrayList<Object>();

        Objects(String prefix)
        {
            this.prefix = prefix;
        }

        public Object makeObject()
        {
            return prefix + ++made;
        }

        public void destroyObject(Object obj)
        {
            destroyed.add(obj);
        }
    }

    @Test
    void aggregationTakesItsPoolsInTurnAndRelegatesAFailingOne() throws Exception
    {
        AggregationObjectPool aggregation = new AggregationObjectPool(LOGGER, true, true);
        // Pool a refuses every return, so returning one of its objects fails inside the
        // aggregation.
        aggregation.addPool("a", AggregationObjectPool.wrap(new GenericObjectPool(new Objects("a"))
        {
            public void returnObject(Object obj)
            {
                throw new IllegalStateException("broken pool");
            }
        }), 0);
        aggregation.addPool("b", AggregationObjectPool.wrap(new GenericObjectPool(new Objects("b"))), 1);
        List<Object> borrowed = new ArrayList<Object>();
        // Four borrows alternate between the pools: a1, b1, a2, b2.
        for (int i = 0; i < 4; i++)
            borrowed.add(aggregation.borrowObject());
        assertEquals(Arrays.asList("a1", "b1", "a2", "b2"), borrowed);
        // a is next in turn, until its failure puts it behind b
        assertThrows(IllegalStateException.class, () -> aggregation.returnObject("a2"));
        // With a relegated, the next borrow goes to b and yields b3, not a3.
        assertEquals("b3", aggregation.borrowObject());
    }

    @Test
    void aPoolLeavesTheAggregationOnlyWhenNothingIsBorrowedThroughIt() throws Exception
    {
        AggregationObjectPool aggregation = new AggregationObjectPool(LOGGER, true, true);
        // A one-element array lets the anonymous subclass change a flag that must be effectively
        // final.
        boolean[] interrupt = {true};
        aggregation.addPool("a", AggregationObjectPool.wrap(new GenericObjectPool(new Objects("a"))
        {
            public Object borrowObject() throws Exception
            {
                // the first borrower is interrupted while it gets its object
                if (interrupt[0])
                    Thread.currentThread().interrupt();
                // Cleared after the first call, so later borrows are not interrupted.
                interrupt[0] = false;
                return super.borrowObject();
            }
        }), 0);
        // Thread.interrupted then checks and clears the flag, so later borrows on this thread run
        // normally.
        assertThrows(InterruptedException.class, aggregation::borrowObject);
        assertTrue(Thread.interrupted());
        Object a1 = aggregation.borrowObject();
        assertThrows(IllegalStateException.class, () -> aggregation.removePool("a"));
        // the refusal leaves the pool as it was
        Object a2 = aggregation.borrowObject();
        aggregation.returnObject(a1);
        aggregation.returnObject(a2);
        // Succeeds only because the interrupted borrow left nothing counted against a, and a1 and
        // a2 have both been returned.
        aggregation.removePool("a");
        assertThrows(NoSuchElementException.class, aggregation::borrowObject);
        assertThrows(IllegalArgumentException.class, () -> aggregation.getPool("a"));
        // The name is free again, and a new pool under it serves c1.
        aggregation.addPool("a", AggregationObjectPool.wrap(new GenericObjectPool(new Objects("c"))), 0);
        assertEquals("c1", aggregation.borrowObject());
    }

    @Test
    void expropriationAlsoRemovesTheAggregationsBorrowTrack() throws Exception
    {
        AggregationObjectPool aggregation = new AggregationObjectPool(LOGGER, true, true);
        SelfManagedGenericObjectPool.Config config = new SelfManagedGenericObjectPool.Config();
        // Objects count as expropriatable after 1 ms active, and up to 2 are invalidated per run,
        // so one expropriate call takes back both borrowed objects.
        config.minExpropriatableActiveTimeMillis = 1;
        config.numInvalidationsPerExpropriationRun = 2;
        Objects objects = new Objects("o");
        AggregatedSelfManagedGenericObjectPool pool = new AggregatedSelfManagedGenericObjectPool(LOGGER, objects, config, aggregation);
        aggregation.addPool("o", AggregationObjectPool.wrap(pool), 0);
        aggregation.borrowObject();
        aggregation.borrowObject();
        // Waiting 20 ms makes both borrows older than the 1 ms threshold.
        Thread.sleep(20);
        pool.expropriate();
        assertEquals(Arrays.asList("o1", "o2"), objects.destroyed);
        assertEquals(0, pool.getNumActive());
        // the late return is ignored, and nothing is left lent out through the aggregation
        aggregation.returnObject("o1");
        // As in the previous test, removal would throw IllegalStateException if the aggregation
        // still counted o1 or o2 as lent out.
        aggregation.removePool("o");
    }

    @Test
    void aCeasedCallHandsBackItsLateResult() throws Exception
    {
        // offer only hands the value over to a thread already waiting in poll; the test thread is
        // in poll well before the 300 ms call ends.
        SynchronousQueue<String> handedBack = new SynchronousQueue<String>();
        CallableCeaseable<String> call = new CallableCeaseable<String>()
        {
            protected String ceaseableCall()
            {
                // deaf to the interruption that ceases it
                for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;)
                    Thread.interrupted();
                return "late";
            }

            protected void manageCessation(String value)
            {
                handedBack.offer(value);
            }

            protected void manageInterruption()
            {
            }
        };
        // The 50 ms limit expires first, so run throws TimeoutException while the worker thread
        // goes on and later passes "late" to manageCessation.
        assertThrows(TimeoutException.class, () -> CallableCeaseable.run(Executors.newSingleThreadExecutor(), call, 50, TimeUnit.MILLISECONDS));
        assertEquals("late", handedBack.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void aFactoryCallPastItsTimeoutIsAManagedFailure() throws Exception
    {
        ConnectionFactory slow = new ConnectionFactory()
        {
            public void init(PARContext context, String parameters)
            {
            }

            public Connection create() throws Exception
            {
                // Sleeps 5 s, far past the wrapper's limit.
                Thread.sleep(5000);
                return null;
            }

            public boolean verify(Connection connection)
            {
                return true;
            }

            public void destroy(Connection connection, boolean forced)
            {
            }
        };
        long start = System.currentTimeMillis();
        ManagedFailureException failure = assertThrows(ManagedFailureException.class, new FailureManagementConnectionFactoryWrapper(LOGGER, slow, 0, 100, 0, 0, 0)::create);
        assertTrue(failure.getCause() instanceof TimeoutException);
        // The 2 s bound shows that create did not wait out the 5 s sleep.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
