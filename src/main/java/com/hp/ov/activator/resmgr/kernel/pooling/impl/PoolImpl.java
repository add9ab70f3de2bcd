/*
 * Runs a connection pool that joins one commons-pool sub-pool per configured connection provider
 * under a small state machine: STOPPED, RUNNING, SUSPENDED, STOPPING and KILLING. All status
 * counters, the current configuration and the suspension bookkeeping are guarded by stateMutex,
 * which is also the monitor that suspended borrowers wait on. borrow() counts the caller as an
 * internal queue request while the commons pool works on a single-thread executor bounded by the
 * borrowing timeout. An obtained connection counts as active until the commons pool's
 * removeBorrowTrack hook, overridden here, takes it off the count. stop() and kill() start a
 * thread that waits for both counts to reach zero before clearing the pool and setting STOPPED.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.UnexpectedFailureException;
import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolState;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolStatusDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.Pool;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBeanFactory;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConnectionProviderConfigurationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConnectionProviderConfigurationBeanFactory;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.AggregatedSelfManagedGenericObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.AggregationObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.ConnectionFactoryWrapper;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.NotBorrowedObjectException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.SelfManagedGenericObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.par.PARContextLogger;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.resmgr.pooling.ConnectionFactory;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * The constructor leaves the pool STOPPED with a built commons pool, so resume() must be called
 * before borrow() succeeds.
 */
public class PoolImpl implements Pool {
    
    /**
     * Shared with every factory wrapper and sub-pool built by buildCommonsPool, and used to log
     * release, discard and clear failures.
     */
    private SimpleLogger logger;
    /**
     * Factory class name used for any provider whose own connection factory is null or empty; it
     * may be null only if every provider names its factory.
     */
    private String defaultConnectionFactory;
    
    /**
     * Loader for factory classes; validation installs it as the thread context loader, while
     * buildCommonsPool passes it to Class.forName directly.
     */
    private ClassLoader connectionFactoriesClassLoader;
    /**
     * Handed to each factory's init call, both during validation and when the commons pool is
     * built.
     */
    private PARContext connectionFactoryInitContext;
    
    /**
     * Guards state, config, suspensionReasons and internalQueueReqThreads; suspended borrowers
     * wait on it, and resume, stop and kill notify it.
     */
    private Object stateMutex = new Object();
    
    /**
     * Last accepted configuration; replaced only at the end of a successful setConfiguration.
     */
    private PoolConfigurationDescriptor config;
    /**
     * Replaced by setConfiguration outside RUNNING; while RUNNING only the max-active limits of
     * its existing sub-pools are changed.
     */
    private AggregationObjectPool commonsPool;
    /**
     * The pool stays SUSPENDED while this set is non-empty; because it is a set, suspending twice
     * with the same reason needs only one matching resume.
     */
    private Set<Object> suspensionReasons = new HashSet<Object>();
    
    /**
     * Live status; readers get a new descriptor built from it under the lock.
     */
    private PoolStatusDescriptor state;
    
    /**
     * Threads currently inside borrow() after the state check; kill() interrupts each of them.
     */
    private Set<Thread> internalQueueReqThreads = new LinkedHashSet<Thread>();
    
    /**
     * Initializes the automatic pool.
     * 
     * Implementation notes:
     * initialize state = STOPPED and default values (no need to initialize them)
     */
    public PoolImpl(SimpleLogger logger, PoolConfigurationDescriptor config, ClassLoader connectionFactoriesClassLoader, String defaultConnectionFactory, PARContext connectionFactoryInitContext) throws PoolInvalidConfigurationException {
        // Only the logger, the class loader and the init context are mandatory;
        // defaultConnectionFactory may be null.
        if (logger==null) {
            throw new NullPointerException("PoolImpl.init: logger");
        }
        this.logger = logger;
        if (connectionFactoriesClassLoader==null) {
            throw new NullPointerException("PoolImpl.init: connectionFactoriesClassLoader");
        }
        this.connectionFactoriesClassLoader = connectionFactoriesClassLoader;
        if (connectionFactoryInitContext==null) {
            throw new NullPointerException("PoolImpl.init: connectionFactoryInitContext");
        }
        this.connectionFactoryInitContext = connectionFactoryInitContext;
        // State STOPPED here makes the setConfiguration call below take the rebuild branch and
        // create the first commons pool.
        this.state = new PoolStatusDescriptor();
        this.state.setActiveConnCount(0L);
        this.state.setMaxConnCount(0L);
        this.state.setInternalQueueReqCount(0L);
        this.state.setLastReleaseTime(new GregorianCalendar());
        this.state.setPoolState(PoolState.STOPPED);
        
        this.defaultConnectionFactory = defaultConnectionFactory;
        
        // apply the initial configuration
        try {
            // A PoolInvalidConfigurationException from validation or pool building propagates to
            // the caller, so no instance exists with a bad configuration.
            setConfiguration(config);
        } catch (PoolIllegalConfigurationChangeException e) {
            // as state == STOPPED, the exception should never be thrown
            throw new UnexpectedFailureException("PoolImpl.", e);
        }
    }
    
    public PoolStatusDescriptor getPoolStatus() {
        synchronized (stateMutex) {
            return new PoolStatusDescriptor(state);
        }
    }
    
    public PoolConfigurationDescriptor getConfiguration() {
        synchronized (stateMutex) {
            return new PoolConfigurationDescriptor(config);
        }
    }
    
    public void setConfiguration(PoolConfigurationDescriptor config) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException  {
        // validate configuration
        validateConfig(config, connectionFactoriesClassLoader, defaultConnectionFactory, connectionFactoryInitContext);
        // Validation runs before the lock is taken, so factory instantiation and init do not block
        // borrowers or state changes; it also runs in every state, even ones that are rejected
        // below.
        PoolConfigurationDescriptor newConfig = new PoolConfigurationDescriptor(config);
        PoolConfigurationBeanFactory poolConfigFactory = new PoolConfigurationBeanFactory(logger);
        PoolConnectionProviderConfigurationBeanFactory providerConfigFactory = new PoolConnectionProviderConfigurationBeanFactory(logger);
        // The new bean wraps newConfig, and its wrapped descriptor becomes this.config on success.
        PoolConfigurationBean newBean = poolConfigFactory.createBean(newConfig);
        
        synchronized (stateMutex) {
            // Changes are allowed only in STOPPED, where the commons pool is rebuilt, and in
            // RUNNING, where only limits may grow.
            if (PoolState.KILLING.equals(state.getPoolState()) ||
                    PoolState.STOPPING.equals(state.getPoolState()) ||
                    PoolState.SUSPENDED.equals(state.getPoolState())) {
                // kill/stop in progress can't rebuild commons pool!
                String message = MessageFormat.format(MsgHandler.getString("514", "PoolImpl.setConfiguration: No configuration change allowed for state {0}, active connections ={1}, internal queue reqest ={2}." ), state.getPoolState(),  state.getActiveConnCount(),  state.getInternalQueueReqCount());
                throw new PoolIllegalConfigurationChangeException(message);
            }
            
            // Built from the current configuration so the RUNNING branch can compare field by
            // field.
            PoolConfigurationBean oldBean = poolConfigFactory.createBean(this.config);
            
            
            // Example: provider A at MaxConnections 5 going to 8, nothing else changed, is
            // accepted; 5 going to 3, a changed timeout, or an added provider is rejected with the
            // same message.
            if (PoolState.RUNNING.equals(state.getPoolState())) {
                String message = MessageFormat.format(MsgHandler.getString("515", "PoolImpl.setConfiguration: Only increasing the Connection limit is allowed for state: {0}." ), state.getPoolState());
                Map oldProviderBeans = providerConfigFactory.createBeans( this.config.getConnectionProviderConfigurations() );
                // Provider beans are keyed by their default key value, so old and new providers
                // are matched by key rather than by position.
                Map newProviderBeans = providerConfigFactory.createBeans( newBean.getConnectionProviderConfigurations() );
                // ensure no more changes happened
                if (Helper.Maps.compare(oldBean, newBean, PoolConfigurationBean.BEAN_DEFINITION.getFieldIds()).size()>0) {
                    throw new PoolIllegalConfigurationChangeException(message);
                }
                
                // A provider added or removed changes the map size and is rejected.
                if (oldProviderBeans.size()!=newProviderBeans.size()) {
                    throw new PoolIllegalConfigurationChangeException(message);
                }
                
                Iterator iterNewProviderBeans = newProviderBeans.values().iterator();
                while (iterNewProviderBeans.hasNext()) {
                    PoolConnectionProviderConfigurationBean newProviderBean= (PoolConnectionProviderConfigurationBean) iterNewProviderBeans.next();
                    // Same count but a renamed key gives a null lookup here and is rejected.
                    PoolConnectionProviderConfigurationBean oldProviderBean= (PoolConnectionProviderConfigurationBean) oldProviderBeans.get(newProviderBean.getDefaultKeyValue());
                    if (oldProviderBean==null) {
                        throw new PoolIllegalConfigurationChangeException(message);
                    }
                    Map diff = Helper.Maps.compare(oldProviderBean, newProviderBean, PoolConnectionProviderConfigurationBean.BEAN_DEFINITION.getFieldIds());
                    // At most one field may differ, it must be MaxConnections, and the new value
                    // must not be smaller, even when no field differs at all.
                    if (diff.size()>1 || (diff.size()==1 && !diff.containsKey("MaxConnections")) || newProviderBean.getMaxConnections().intValue()<oldProviderBean.getMaxConnections().intValue()) {
                        throw new PoolIllegalConfigurationChangeException(message);
                    }
                }
                
                // Limits are applied in a second pass, only after every provider has passed the
                // checks, so a rejected change leaves all sub-pools untouched.
                iterNewProviderBeans = newProviderBeans.values().iterator();
                while (iterNewProviderBeans.hasNext()) {
                    PoolConnectionProviderConfigurationBean newProviderBean= (PoolConnectionProviderConfigurationBean) iterNewProviderBeans.next();
                    GenericObjectPool o;
                    try {
                        // Each sub-pool is looked up by key and unwrapped to its
                        // GenericObjectPool; any failure there becomes an InternalError.
                        o = (GenericObjectPool) ((AggregationObjectPool.AggregatedObjectPoolImpl) commonsPool.getPool(newProviderBean.getDefaultKeyValue())).unwrap(AggregatedSelfManagedGenericObjectPool.class);
                    } catch (Exception e) {
                        throw new InternalError("Unexpected SubPool class: " + e.getMessage());
                    }
                    // Raises the commons pool's active limit in place; existing connections and
                    // waiting borrowers keep their sub-pool.
                    o.setMaxActive(newProviderBean.getMaxConnections().intValue());
                }
                
                this.config = newBean.getWrapped();
            } else {
                // rebuild commons pool
                this.commonsPool = buildCommonsPool(connectionFactoriesClassLoader, connectionFactoryInitContext, defaultConnectionFactory, newConfig, logger);
                this.config = newBean.getWrapped();
            }
            
            // update maxconnection
            state.setMaxConnCount(0L);
            // Recomputes maxConnCount as the sum of provider limits, where a negative limit stands
            // for unlimited and makes the total stick at -1; for example 5 and 10 give 15, while
            // 5, -1 and 10 give -1.
            Iterator iter = this.config.getConnectionProviderConfigurations().iterator();
            while (iter.hasNext()) {
                PoolConnectionProviderConfigurationDescriptor providerConfig= (PoolConnectionProviderConfigurationDescriptor) iter.next();
                state.setMaxConnCount( (providerConfig.getMaxConnections().longValue()<0 || state.getMaxConnCount().longValue()<0)?-1:state.getMaxConnCount().longValue() + providerConfig.getMaxConnections().longValue() );
            }
        }
    }
    
    /**
     * Borrows a connection of the pool.
     * return Connection that has been borrowed.
     * PoolExhaustedException Is thrown if no connection is available within the borrowing timeout.
     * PoolClosedException Pool in state stopped, stopping or killing.
     * InterruptedException The borrowing thread has been interrupted.
     * InternalError Unknown state or unexpected failure while borrowing.
     */
    public Connection borrow() throws PoolExhaustedException, PoolClosedException, InterruptedException {
        // The state check and the queue-request registration happen under one lock, so stop/kill
        // either see this request counted or reject it.
        synchronized (stateMutex) {
            switch (state.getPoolState()) {
                // Closed states fail at once without touching the commons pool.
                case KILLING:
                case STOPPING:
                case STOPPED:
                    // fail fast
                    throw new PoolClosedException(state.getPoolState().name());
                case SUSPENDED:
                    // block until pool resumed or closed
                    try {
                        // While blocked here the request counts as suspended, not as an internal
                        // queue request, so a stop's transit thread does not wait for it.
                        state.setSuspendedQueueReqCount(state.getSuspendedQueueReqCount()+1);
                        while (PoolState.SUSPENDED.equals(state.getPoolState())) {
                            // wait() releases stateMutex so resume, stop or kill can change the
                            // state; the loop re-checks after every wakeup.
                            stateMutex.wait();
                        }
                    } catch (InterruptedException e) {
                        // we have to manage it like an interrupted exception, but we want to keep the interrupted state.
                        Thread.currentThread().interrupt();
                        throw e;
                    } finally {
                        // Runs on both the normal and the interrupted exit, so the suspended count
                        // returns to its earlier value.
                        state.setSuspendedQueueReqCount(state.getSuspendedQueueReqCount()-1);
                    }
                    // stop() and kill() wake suspended borrowers with notifyAll, so a borrower
                    // woken by either of them fails here instead of borrowing, also when the pool
                    // has already gone on to STOPPED by the time it runs again.
                    if (!PoolState.RUNNING.equals(state.getPoolState())) {
                        throw new PoolClosedException(state.getPoolState().name());
                    }
                    break;
                case RUNNING:
                    break;
                default:
                    throw new InternalError("PoolImpl.borrow: unknown state " + state.getPoolState());
            }
            // Only RUNNING reaches this point; from here the request blocks the STOPPED transition
            // until the finally block below removes it.
            state.setInternalQueueReqCount(state.getInternalQueueReqCount()+1);
            this.internalQueueReqThreads.add(Thread.currentThread());
        }
        
        Connection conn = null;
        // A fresh executor per call runs borrowObject in a worker thread so the caller waits at
        // most the borrowing timeout; shutdownNow in the finally block ends it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        
        try {
            // The borrowing timeout is read from config outside the lock; TimeoutException from
            // this call is mapped to PoolExhaustedException below.
            conn = CallableCeaseable.run(executor, new CallableCeaseable<Connection>() {
                protected Connection ceaseableCall() throws Exception {
                    return (Connection) commonsPool.borrowObject();
                }
                protected void manageInterruption() {
                    // can be ignored, will be raised by kill
                }
                // Example: active count 3 rises to 4 here, then release takes it back to 3 through
                // removeBorrowTrack, so a late connection leaves the count unchanged.
                protected void manageCessation(Connection ceasedResult) {
                    // connection obtained after cessation is counted, as release takes it off the
                    // active count, and given back to the pool
                    synchronized (stateMutex) {
                        state.setActiveConnCount(state.getActiveConnCount()+1);
                    }
                    // release is called after the lock is left, as the removeBorrowTrack hook
                    // takes stateMutex again on its own.
                    release(ceasedResult);
                }
            }, config.getBorrowingTimeout().longValue(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // keep the interrupted state
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            // Failures may arrive wrapped once in ManagedFailureException; only that one level is
            // unwrapped.
            Throwable cause= e.getCause();
            // unwrap ManagedFailureException
            if (cause instanceof ManagedFailureException ){
                cause= cause.getCause();
            }
            // The commons pool reports exhaustion with NoSuchElementException, which callers see
            // as PoolExhaustedException, the same as a timeout.
            if (cause instanceof NoSuchElementException) {
                throw new PoolExhaustedException();
            }
            // An interruption keeps the caller's interrupt flag set; other causes leave it alone.
            if (cause instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw (InterruptedException) cause;
            }
            // Any other cause is reported as an InternalError carrying the cause's class name and
            // message.
            throw new InternalError("PoolImpl.borrow: "+cause.getClass().getName()+": "+cause.getMessage());
        } catch (TimeoutException e) {
            throw new PoolExhaustedException();
        } finally {
            // Runs on every exit path: the queue request and thread registration are undone, and
            // the active count rises only if a connection was obtained.
            synchronized (stateMutex) {
                // excludes common pool queue
                state.setInternalQueueReqCount(state.getInternalQueueReqCount()-1);
                this.internalQueueReqThreads.remove(Thread.currentThread());
                if (conn!=null)
                    state.setActiveConnCount(state.getActiveConnCount()+1);
            }
            // Interrupts the worker if borrowObject is still running after a timeout or
            // interruption.
            executor.shutdownNow();
        }
        return conn;
    }
    
    /**
     * Returns a connection to the pool.
     */
    public void release(Connection connection) {
        // Anything not of FailureManagementConnectionWrapper type is rejected before the commons
        // pool is touched.
        if (!(connection instanceof FailureManagementConnectionWrapper)) {
            throw new IllegalArgumentException("PoolImpl.release: conn");
        }    
        // A connection that is not tracked as borrowed is ignored silently; other failures are
        // logged and never reach the caller.
        try {
            commonsPool.returnObject(connection);
        } catch (NotBorrowedObjectException e) {
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
    
    /**
     * Discard a connection to the pool.
     */
    public void discard(Connection connection) {
        // Same type check as release; discard invalidates the connection instead of returning it.
        if (!(connection instanceof FailureManagementConnectionWrapper)) {
            throw new IllegalArgumentException("PoolImpl.discard: conn");
        }
        try { 
            // A connection not tracked as borrowed is ignored; other invalidation failures are
            // only logged.
            commonsPool.invalidateObject(connection);
        } catch (NotBorrowedObjectException e) {
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Stands for a null reason in suspensionReasons, so all null-reason suspends count as one
     * reason.
     */
    private Object emptyReason= new Object();

    /**
     * From RUNNING the pool becomes SUSPENDED; in SUSPENDED the reason is added; STOPPED, STOPPING
     * and KILLING throw PoolClosedException.
     */
    public void suspend(Object reason) throws PoolClosedException {
        synchronized (stateMutex) {
            if (PoolState.RUNNING.equals(state.getPoolState())) {
                // Coming from RUNNING the reason is added here and again below; the second add
                // changes nothing in the set.
                this.suspensionReasons.add(reason == null ? emptyReason : reason);
                this.state.setPoolState(PoolState.SUSPENDED);
            }
            if (PoolState.SUSPENDED.equals(state.getPoolState())) {
                this.suspensionReasons.add(reason == null ? emptyReason : reason);
                return;
            } 
            throw new PoolClosedException(state.getPoolState().name());
        }
    }

    /**
     * Example: suspend("a"), suspend("b"), resume("a") keeps the pool suspended; resume("b")
     * empties the set and makes it RUNNING.
     */
    public void resume(Object reason) throws PoolClosedException {
        synchronized (stateMutex) {
            if (PoolState.RUNNING.equals(state.getPoolState()))
                return;   // already running, so do nothing
            // Resume from STOPPED starts the pool whatever the reason argument is.
            if (PoolState.STOPPED.equals(state.getPoolState())) {
                this.state.setLastReleaseTime(new GregorianCalendar());
                this.state.setPoolState(PoolState.RUNNING);
                return;
            }
            if (PoolState.SUSPENDED.equals(state.getPoolState())) {
                // Removing a reason that was never added leaves the set unchanged, so the pool
                // stays suspended.
                this.suspensionReasons.remove(reason == null ? emptyReason : reason);
                if (this.suspensionReasons.isEmpty()) {
                    this.state.setLastReleaseTime(new GregorianCalendar());
                    this.state.setPoolState(PoolState.RUNNING);
                    // Wakes borrowers blocked in the SUSPENDED branch of borrow(), which then go
                    // on to borrow.
                    stateMutex.notifyAll();
                }
                return;
            }
            // STOPPING and KILLING cannot be resumed; they must first reach STOPPED.
            throw new PoolClosedException(state.getPoolState().name());
        }
    }
    
    /**
     * Removes the shared null reason.
     */
    public void resume() throws PoolClosedException {
        resume(null);
    }

    /**
     * Adds the shared null reason.
     */
    public void suspend() throws PoolClosedException {
        suspend(null);
    }
    
    /**
     * Stops the pool.
     * 
     * If the pool is not active (RUNNING or SUSPENDED) the call is ignored.
     * If the pool is active in state SUSPENDED or RUNNING, it goes to state STOPPING and is transmitted
     * to state STOPPED once there are no connections being borrowed or queue requests. 
     */
    public void stop() {
        // Moving to STOPPING under the lock makes new borrows fail fast, and notifyAll makes
        // suspended borrowers throw PoolClosedException.
        synchronized (stateMutex) {
            // stop in progress, re-stop can't be performed!
            if (PoolState.RUNNING.equals(state.getPoolState()) ||PoolState.SUSPENDED.equals(state.getPoolState())) {
                // suspend active requests!
                this.state.setPoolState(PoolState.STOPPING);
                // wake up threads waiting in suspended mode
                stateMutex.notifyAll();
            } else {
                // stopped or stopping aborted.
                return;
            }
        }
        // Started outside the lock, since the transit thread takes stateMutex itself.
        new StoppedTransitThread().start();
    }
    
    /**
     * Drains the pool: polls until the active and internal-queue counts both reach zero, then
     * clears the commons pool and sets STOPPED.
     */
    private class StoppedTransitThread extends Thread {
        public void run() {
            synchronized (stateMutex) {
                // Only stop() and kill() start this thread, right after setting STOPPING or
                // KILLING.
                if (!PoolState.STOPPING.equals(state.getPoolState()) && !PoolState.KILLING.equals(state.getPoolState())) {
                    // can't operate if state is not unstable such as STOPPING or KILLING
                    throw new UnexpectedFailureException(getClass().getName() + " can't operate if state is " + state.getPoolState());
                }
            }
            // wait until all connections being used in clients are returned/discarded or all threads on queue request returned
            long waitingRequests;
            // Polls with yield() between lock acquisitions and has no timeout, so a connection
            // that is never released or discarded keeps the pool in STOPPING or KILLING.
            do {
                yield();
                synchronized (stateMutex) {
                    waitingRequests = state.getActiveConnCount() + state.getInternalQueueReqCount();
                }
            } while (waitingRequests != 0);
            
            // A failing clear is only logged, and the pool still becomes STOPPED.
            try {
                // clear pool objects
                commonsPool.clear();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
            
            synchronized (stateMutex) {
                // From STOPPED, setConfiguration may rebuild the commons pool and resume() may
                // restart it.
                state.setPoolState(PoolState.STOPPED);
            }
        }
    }
    
    /**
     * Kills the pool.
     * 
     * If the pool is not active (RUNNING or SUSPENDED) the call is ignored.
     * If the pool is active, it goes to state KILLING and is transmitted to state STOPPED
     * once there are no connections being borrowed or queue requests. 
     * Queue requests will throw an InterruptedExeception.
     */
    public void kill() {
        // Like stop(), but it also interrupts every thread registered in borrow(), so queued
        // borrowers end with InterruptedException instead of waiting for a connection.
        synchronized (stateMutex) {
            // stop in progress, re-kill can't be performed!
            if (PoolState.RUNNING.equals(state.getPoolState()) ||PoolState.SUSPENDED.equals(state.getPoolState())) {
                // suspend active requests!
                this.state.setPoolState(PoolState.KILLING);
                // wake up threads waiting in suspended mode
                stateMutex.notifyAll();
                // wake up pool queued threads
                for (Thread t : internalQueueReqThreads)
                    t.interrupt();
            } else {
                // stopped or stopping aborted.
                return;
            }
        }
        
        // Invalidates the commons pool before running the same drain, clear and STOPPED sequence
        // as stop().
        new StoppedTransitThread() {
            public void run() {
                try {
                    // clear pool objects. Don't care about the queue requests
                    commonsPool.invalidate();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
                super.run();
            }
        }.start();
    }


    /**
     * Validates one provider by loading the factory through the thread context class loader,
     * creating an instance and running its init; every loading or creation failure becomes a
     * PoolInvalidConfigurationException tagged "ConnectionFactory".
     */
    private static void validateConnectionFactory(String name, PARContext context, long initTimeout, String params)
        throws PoolInvalidConfigurationException {
        
        if (name==null) {
            throw new PoolInvalidConfigurationException( "ConnectionFactory", new NullPointerException() );
        }
        ConnectionFactory factory = null;
        try {
            // asSubclass throws ClassCastException when the class does not implement
            // ConnectionFactory, which is caught below.
            factory = Class.forName(name, true, Thread.currentThread().getContextClassLoader()).asSubclass(ConnectionFactory.class).newInstance();
        } catch (SecurityException e) {
            throw new PoolInvalidConfigurationException("ConnectionFactory", e);
        } catch (ClassNotFoundException e) {
            throw new PoolInvalidConfigurationException("ConnectionFactory", e);
        } catch (ExceptionInInitializerError e) {
            throw new PoolInvalidConfigurationException("ConnectionFactory", e);
        } catch (LinkageError e) {
            throw new PoolInvalidConfigurationException("ConnectionFactory", e);
        } catch (ClassCastException e) {
            throw new PoolInvalidConfigurationException("ConnectionFactory", e);
        } catch (InstantiationException e) {
            throw new PoolInvalidConfigurationException("ConnectionFactory", e);
        } catch (IllegalAccessException e) {
            throw new PoolInvalidConfigurationException("ConnectionFactory", e);
        } catch (RuntimeException e) {
            throw new PoolInvalidConfigurationException("ConnectionFactory", e);
        } catch (Error e) {
            throw new PoolInvalidConfigurationException("ConnectionFactory", e);
        }
        
        // validation uses its own simple logger bound to the context
        FailureManagementConnectionFactoryWrapper finalFactory = new FailureManagementConnectionFactoryWrapper(
                new PARContextLogger(context), factory, initTimeout, 0, 0, 0, 0);
        
        // The wrapper gets only the init timeout, with the other four timeouts set to 0; the
        // validated instance is not kept after init.
        try {
            finalFactory.init(context, params);
        } catch (ManagedFailureException e) {
            // The failure's cause, not the wrapper exception, becomes the cause of the
            // configuration error.
            throw new PoolInvalidConfigurationException(e.getCause());
        }
    }
    
    /**
     * Rejects a null configuration or an empty provider list, runs the descriptor's own
     * validate(), then checks each provider's factory in iteration order and stops at the first
     * failure.
     */
    private static void validateConfig(PoolConfigurationDescriptor config, String defaultConnectionFactory, PARContext context) throws PoolInvalidConfigurationException {
        if (config==null) {
            throw new PoolInvalidConfigurationException( "PoolImpl.validateConfig: config==null" );
        }
        if ( config.getConnectionProviderConfigurations().size() <= 0 ) {
            throw new PoolInvalidConfigurationException( "PoolImpl.validateConfig: config.connectionProviderConfigurations.size" );
        }
        config.validate();
        
        Iterator iter = config.getConnectionProviderConfigurations().iterator();
        while ( iter.hasNext()               ) {
            PoolConnectionProviderConfigurationDescriptor connProviderConfig = (PoolConnectionProviderConfigurationDescriptor) iter.next();
            // An empty factory name counts as missing, the same as null; with no usable default
            // either, validation fails before any class is loaded.
            if ( (connProviderConfig.getConnectionFactory() == null || connProviderConfig.getConnectionFactory().length()==0) &&
                    (defaultConnectionFactory==null || defaultConnectionFactory.length()==0) )
                throw new PoolInvalidConfigurationException( "PoolImpl.validateConfig: defaultConnectionFactory==null" );
            else
                validateConnectionFactory((connProviderConfig.getConnectionFactory()==null || connProviderConfig.getConnectionFactory().length()==0)?defaultConnectionFactory:connProviderConfig.getConnectionFactory(), context, connProviderConfig.getInitTOut(), connProviderConfig.getProviderParameters() );
        }
    }
    
    /**
     * Installs the factories' loader as the thread context loader for the duration of validation.
     */
    protected static void validateConfig(PoolConfigurationDescriptor config, ClassLoader classLoader, String defaultConnectionFactory, PARContext context) throws PoolInvalidConfigurationException {
        ClassLoader tmpLoader=Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            validateConfig(config, defaultConnectionFactory, context);
        } finally {
            // Restores the caller's loader even when validation throws.
            Thread.currentThread().setContextClassLoader(tmpLoader); 
        }
    }

    
    /**
     * Keeps activeConnCount in step with the commons pool's borrow tracking.
     */
    private class ResMgrAggregationObjectPool extends AggregationObjectPool {
        
        public ResMgrAggregationObjectPool(SimpleLogger logger, boolean desistBorrowOnProviderRunOut, boolean desistBorrowOnInterruption) {
            super(logger, desistBorrowOnProviderRunOut, desistBorrowOnInterruption);
        }
        
        /**
         * The count drops only when the parent found a tracked borrow for the object, so returning
         * an object that was not tracked leaves it unchanged.
         */
        protected AggregatedObjectPool removeBorrowTrack(Object object) throws NullPointerException {
            AggregatedObjectPool pool= super.removeBorrowTrack(object);
            if (pool!=null) {
                synchronized (PoolImpl.this.stateMutex) {
                    PoolImpl.this.state.setActiveConnCount(PoolImpl.this.state.getActiveConnCount()-1);
                }
            }
            return pool;
        }
    }
    
    /**
     * Builds a commons pool associated to a config.
     */
    private AggregationObjectPool buildCommonsPool(ClassLoader classLoader, PARContext context, String defaultConnectionFactory, PoolConfigurationDescriptor config, SimpleLogger logger) throws PoolInvalidConfigurationException {
        // A borrow gives up once every sub-pool has been tried, or when the borrowing thread is
        // interrupted.
        AggregationObjectPool connPool = new ResMgrAggregationObjectPool(logger, true, true);
        // Builds one sub-pool per provider: a commons config, a factory loaded through the given
        // loader and wrapped with all five timeouts, then initialized, adapted and registered
        // under the provider key. Any failure aborts the whole build before this.commonsPool is
        // assigned, so the previous pool stays in place.
        int weight=0;
        Iterator<PoolConnectionProviderConfigurationBean> provconfigs = new PoolConnectionProviderConfigurationBeanFactory(logger).createBeans( config.getConnectionProviderConfigurations( )).values( ).iterator( );
        while (provconfigs.hasNext( ) ) {
            PoolConnectionProviderConfigurationBean provConfig = provconfigs.next( );
            SelfManagedGenericObjectPool.Config conf = PoolImpl.toCommonsPoolConfig(config, provConfig.getWrapped( ));
            ConnectionFactory factory = null;
            try {
                // Same rule as validation: a null or empty provider factory falls back to
                // defaultConnectionFactory.
                factory = Class.forName((provConfig.getConnectionFactory( ) == null || provConfig.getConnectionFactory( ).length() == 0) ? defaultConnectionFactory : provConfig.getConnectionFactory( ), true, classLoader).asSubclass(ConnectionFactory.class).newInstance();
            } catch (RuntimeException e) {
                throw new PoolInvalidConfigurationException(e);
            } catch (Error e) {
                throw new PoolInvalidConfigurationException(e);
            } catch (InstantiationException e) {
                throw new PoolInvalidConfigurationException(e);
            } catch (IllegalAccessException e) {
                throw new PoolInvalidConfigurationException(e);
            } catch (ClassNotFoundException e) {
                throw new PoolInvalidConfigurationException(e);
            }
            // Unlike validation, this wrapper gets the provider's full set of init, creation,
            // verification and destruction timeouts.
            FailureManagementConnectionFactoryWrapper validatedFactory = new FailureManagementConnectionFactoryWrapper(
                    logger, factory, provConfig.getInitTOut(), provConfig.getCreationTOut(),
                     provConfig.getVerificationTOut(), provConfig.getCleanDestructionTOut(), provConfig.getForcedDestructionTOut());
            try {
                // A ManagedFailureException's cause becomes the configuration error.
                validatedFactory.init(context, provConfig.getProviderParameters( ));
            } catch (ManagedFailureException e) {
                throw new PoolInvalidConfigurationException(e.getCause());
            }
            ConnectionFactoryWrapper factoryFacade= new ConnectionFactoryWrapper(validatedFactory);
            // Each sub-pool is given connPool, which links it to the aggregation pool it is added
            // to below.
            SelfManagedGenericObjectPool subPool = new AggregatedSelfManagedGenericObjectPool(logger, factoryFacade, conf, connPool);

            AggregationObjectPool.AggregatedObjectPool wrapperSubPool = AggregationObjectPool.wrap(subPool);
            // The weight is the order of the providers, in the iteration order of the bean map,
            // starting at 0.
            connPool.addPool(provConfig.getDefaultKeyValue(), wrapperSubPool, weight++);
        }
        return connPool;
    }
    
    /**
     * Maps pool and provider settings onto commons-pool settings; for example, MaxConnections 10
     * and a 5000 ms borrowing timeout give maxActive 10, maxIdle 10 and a blocking wait of up to
     * 5000 ms.
     */
    private static SelfManagedGenericObjectPool.Config toCommonsPoolConfig(PoolConfigurationDescriptor poolConfig, PoolConnectionProviderConfigurationDescriptor poolProviderConfig) {
        SelfManagedGenericObjectPool.Config config= new SelfManagedGenericObjectPool.Config();
        config.maxActive= poolProviderConfig.getMaxConnections().intValue();
        // Block mode means an exhausted sub-pool waits up to maxWait instead of failing at once or
        // growing.
        config.whenExhaustedAction= GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        config.maxWait= poolConfig.getBorrowingTimeout().longValue();
        // Each connection is checked before it is handed out.
        config.testOnBorrow=true;
        
        // Up to maxActive returned connections may stay idle.
        config.maxIdle= config.maxActive;
        config.timeBetweenEvictionRunsMillis=0;
        config.testWhileIdle=false;
        config.numTestsPerEvictionRun=1;
        // The idle timeout is both the hard and the soft idle eviction age; with minIdle 0 the
        // soft limit keeps no connections back.
        config.minEvictableIdleTimeMillis = poolProviderConfig.getIdleConnTimeout().longValue();
        config.minIdle=0;
        config.softMinEvictableIdleTimeMillis=config.minEvictableIdleTimeMillis;
        
        config.timeBetweenExpropriationRunsMillis = 0;
        // The in-use timeout and the one-per-run invalidation feed the self-managed pool's
        // expropriation settings.
        config.minExpropriatableActiveTimeMillis = poolProviderConfig.getInUseConnTimeout().longValue();
        config.numInvalidationsPerExpropriationRun = 1; // evict only one object per expropriation phase
        
        // The provider's cleanup delay sets the interval for clean-up runs.
        config.timeBetweenCleanUpRunsMillis= poolProviderConfig.getCleanupDelay().longValue();
        
        return config;
    }
    
    /**
     * Returns the live aggregation pool; a later setConfiguration outside RUNNING replaces it, so
     * a reference held from before then points to the old pool.
     */
    public AggregationObjectPool getAggregationPool() {
        return commonsPool;
    }

}
