/*
 * Kernel of the resource manager. XA calls look up an XID in a map keyed by XidSerial, delegate to
 * it and drop it once it ends; executeAtomicTask checks the transaction is active and passes a
 * task's DO leg to run, which registers the calling thread in the executions map for the task's
 * duration. Lock waits park a thread in waitingThreads until lockReleaseNotification grants it, or
 * killJob, discard or stopWork refuses it. Shutdown clears the active flag, refuses waiters, waits
 * until no execution is left and flushes the log; the constructor first restores earlier prepared
 * transactions through Recover. Pool calls pass straight to PoolManager.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.ConcreteActivationResult;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptorFactory;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.exception.RMLockNotFoundException;
import com.hp.ov.activator.resmgr.exception.RMSuspendedException;
import com.hp.ov.activator.resmgr.exception.RMThreadNotFoundException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolAlreadyCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotFoundException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolRunningException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.InetAddressUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * The kernel of the resource manager. It keeps the open transactions, the atomic task executions
 * running per job, the threads waiting for a resource lock and the suspended and active flags, and
 * hands the pool calls to the pool manager.
 */
public class ResMgr
{
    /**
     * Hands out the ids of the transactions, unique within this run.
     */
    public static class UidGenerator
    {
        /**
         * Seeded with the start time in milliseconds; a start at 1000000 hands out 1000001 first,
         * and incrementAndGet is atomic, so concurrent callers never receive the same id.
         */
        private final AtomicLong last = new AtomicLong(System.currentTimeMillis());

        public long getUID()
        {
            return last.incrementAndGet();
        }
    }

    /**
     * A thread waiting for a resource lock, until it is granted (true) or refused (false).
     */
    private static class Waiter
    {
        private final String jobId;
        /**
         * Null while the thread still waits; set once by wake and never changed afterwards.
         */
        private Boolean granted;

        Waiter(String jobId)
        {
            this.jobId = jobId;
        }

        /**
         * The loop absorbs spurious wake-ups; an interrupt, as sent by killJob, ends the wait as a
         * refusal.
         */
        synchronized boolean await()
        {
            try
            {
                while (granted == null)
                    wait();
            }
            catch (InterruptedException e)
            {
                return false;
            }
            return granted;
        }

        synchronized void wake(boolean granted)
        {
            // Only the first wake decides the answer, so a grant that arrives after a refusal has
            // no effect.
            if (this.granted == null)
            {
                this.granted = granted;
                notifyAll();
            }
        }
    }

    private static final String SOURCE = "ResMgr";
    /**
     * The major code of the descriptors this class builds itself for failures.
     */
    private static final int RM_ERROR = -1;
    /**
     * Milliseconds the shutdown thread waits before unexporting the RMI object.
     */
    private static final long EXIT_DELAY = 100;
    /** How long checkDBConnection waits for a database connection, in milliseconds. */
    private static final long DB_CHECK_TIMEOUT = 10000;

    /** The locks whose grant this host has still to notify. */
    private static final String OWNED_NOTIFICATIONS = "SELECT LOCK_ID, JOB_ID, LOCK_PARAMS, THREAD_ID, HOST_NAME FROM RESOURCE_LOCKS WHERE NOTIFICATION_OWNER = ?";

    private final Logger log;
    private final DeploymentAdapter adapter;
    private final PoolManager poolManager;
    private final RMConfiguration config;
    private final Recover recover;
    private final UidGenerator uidGenerator = new UidGenerator();
    /**
     * Guarded by synchronizing on the map itself, as every access below does.
     */
    private final Map<XidSerial, XID> transactions = new HashMap<XidSerial, XID>();
    /**
     * Keyed by the executing thread; its monitor is also used for wait and notify by
     * waitTillAllThreadsAreCompleted.
     */
    private final Map<Thread, ActivationQueueBean> executions = new HashMap<Thread, ActivationQueueBean>();
    /**
     * Keyed by thread name, so a second waiter with the same name replaces the first in the map.
     */
    private final Map<String, Waiter> waitingThreads = new HashMap<String, Waiter>();
    /**
     * Volatile because run, suspendThread and lockReleaseNotification read these flags without any
     * lock.
     */
    private volatile boolean active = true;
    private volatile boolean suspended = false;
    /**
     * Guarded by stopWork's synchronized, so the cleanup runs at most once.
     */
    private boolean stopped;
    private Remote remoteObject;

    /**
     * Puts back, or deletes, the transactions that an earlier run left prepared (Recover).
     */
    public ResMgr(Logger log, DeploymentAdapter adapter, ScriptDeployerFactory deployerFactory, PoolManager poolManager, RMConfiguration config) throws Exception
    {
        this.log = log;
        this.adapter = adapter;
        this.poolManager = poolManager;
        this.config = config;
        this.recover = new Recover(log);
        // Field initialisers have run by now, so the transactions map exists when recover calls
        // addXID.
        recover.recover(this);
    }

    public UidGenerator getUidGenerator()
    {
        return uidGenerator;
    }

    public Logger getLog()
    {
        return log;
    }

    // ----------------------------------------------------------------------------------------
    // Atomic tasks
    // ----------------------------------------------------------------------------------------

    /**
     * Runs one leg of an atomic task on the calling thread. Whatever goes wrong comes back as a
     * descriptor with a non-zero major code.
     */
    public ExecutionDescriptor runService(int leg, String serviceName, String[] args, XID xid, AtomicTaskStateSaver atomicTaskStateSaver, TransactionStateSaver transactionStateSaver, DoneRequestor doneRequestor, DataUploader uploader, int transactionSequence, int transactionState)
    {
        // Failures become a descriptor with major code -1 and the message; the XID stays in the
        // map.
        try
        {
            return run(leg, serviceName, args, xid, atomicTaskStateSaver, transactionStateSaver, doneRequestor, uploader, transactionSequence, transactionState);
        }
        catch (RemoteObjectException e)
        {
            return new ImmutableExecutionDescriptor(RM_ERROR, e.getMessage());
        }
    }

    /**
     * Runs one leg of an atomic task that another node redirected here. When the task cannot be
     * run, the transaction is dropped and the failure comes back as RemoteObjectException.
     */
    public ExecutionDescriptor runServiceRemoteObject(int leg, String serviceName, String[] args, XID xid, AtomicTaskStateSaver atomicTaskStateSaver, TransactionStateSaver transactionStateSaver, DoneRequestor doneRequestor, DataUploader uploader, int transactionSequence, int transactionState) throws RemoteObjectException
    {
        // Unlike runService, the transaction is removed before the failure is thrown back to the
        // redirecting node.
        try
        {
            return run(leg, serviceName, args, xid, atomicTaskStateSaver, transactionStateSaver, doneRequestor, uploader, transactionSequence, transactionState);
        }
        catch (RemoteObjectException e)
        {
            removeXID(xid);
            throw e;
        }
    }

    private ExecutionDescriptor run(int leg, String serviceName, String[] args, XID xid, AtomicTaskStateSaver atomicTaskStateSaver, TransactionStateSaver transactionStateSaver, DoneRequestor doneRequestor, DataUploader uploader, int transactionSequence, int transactionState) throws RemoteObjectException
    {
        // Shutdown is checked before suspension, so a manager that is both reports that it is
        // shutting down.
        if (!active)
            throw failure(xid, MsgHandler.getString("610", "The resource manager is shutting down."), null);
        if (suspended)
            throw failure(xid, MsgHandler.getString("611", "The resource manager is suspended."), null);
        // A null context means no deployed PAR provides this atomic task.
        PARContext context = adapter.getAtomicTaskContext(serviceName);
        if (context == null)
            throw failure(xid, MessageFormat.format(MsgHandler.getString("612", "Unknown atomic task {0}."), serviceName), null);

        ActivationQueueBean execution = new ActivationQueueBean();
        execution.setJobId(xid.getJobId());
        execution.setWorkflow_name(xid.getWorkflowName());
        execution.setTransactionId(xid.getTransactionId());
        execution.setActivationStartTime(new Date());
        execution.setAtomicTask(serviceName);
        execution.setHostName(ResMgrUtils.getHostName());
        execution.setServiceId(xid.getServiceId());
        execution.setWorkflowOrderId(xid.getWorkflowOrderId());
        execution.setWorkflowType(xid.getWorkflowType());
        execution.setWorkflowState(xid.getWorkflowState());
        execution.setIgnoreLockArg(xid.getIgnoreLockArg());
        // The sequence and state come from the caller and are only recorded on the execution bean.
        execution.setTransactionSequence(transactionSequence);
        execution.setTransactionState(transactionState);
        Thread thread = Thread.currentThread();
        // Registered before any work, so killJob can interrupt it and shutdown waits for it.
        synchronized (executions)
        {
            executions.put(thread, execution);
        }
        // Kept so the finally block can restore the caller's context class loader.
        ClassLoader callerLoader = thread.getContextClassLoader();
        try
        {
            log.enqueue(2, 0, SOURCE, -1, xid.toString(), MessageFormat.format(MsgHandler.getString("613", "{0} {1} for job {2}, workflow {3}, priority {4}, service id {5}, order {6}, type {7}, state {8}{9}"),
                    leg == AtomicTask.DO ? "DO" : "UNDO", serviceName, xid.getJobId(), xid.getWorkflowName(), xid.getPriority(), xid.getServiceId(), xid.getWorkflowOrderId(), xid.getWorkflowType(), xid.getWorkflowState(), xid.isRedirected() ? " (redirected)" : ""));
            // The task and any class it loads by the context loader resolve inside its PAR.
            thread.setContextClassLoader(context.getClassLoader());
            // The service name is the task's class name; a new instance is made for every call,
            // loaded and initialised by the PAR's class loader.
            AtomicTask task = (AtomicTask) Class.forName(serviceName, true, context.getClassLoader()).newInstance();
            ExecutionDescriptor descriptor = task.execute(leg, args, context, uploader);
            if (descriptor == null)
                throw failure(xid, MessageFormat.format(MsgHandler.getString("614", "Atomic task {0} returned no result."), serviceName), null);
            // Only DO legs are recorded on the transaction; UNDO legs leave its task list
            // unchanged.
            if (leg == AtomicTask.DO)
                atomicTaskStateSaver.saveAtomicTaskState(xid, serviceName, args);
            // The hooks are set only after a successful leg, so a failed task leaves those of an
            // earlier leg in place.
            xid.setHooks(transactionStateSaver, doneRequestor);
            log.enqueue(2, 0, SOURCE, -1, xid.toString(), MessageFormat.format(MsgHandler.getString("615", "{0} ended: {1} {2}"), serviceName, descriptor.getMajorCode(), descriptor.getDescription()));
            return descriptor;
        }
        catch (RemoteObjectException e)
        {
            // Rethrown as is, so the failure made above is neither wrapped nor logged a second
            // time by the catch below.
            throw e;
        }
        catch (Throwable e)
        {
            // Throwable also catches errors such as a linkage error while loading the task class.
            throw failure(xid, MessageFormat.format(MsgHandler.getString("616", "Atomic task {0} failed: {1}"), serviceName, e), e);
        }
        finally
        {
            // Restores the loader and deregisters the thread; notifyAll wakes
            // waitTillAllThreadsAreCompleted so it can check whether any execution is left.
            thread.setContextClassLoader(callerLoader);
            synchronized (executions)
            {
                executions.remove(thread);
                executions.notifyAll();
            }
            // a killJob interruption ends with the task
            Thread.interrupted();
        }
    }

    /**
     * Logs at level 0 and returns instead of throwing, so callers write throw failure(...).
     */
    private RemoteObjectException failure(XID xid, String message, Throwable cause)
    {
        log.enqueue(0, 0, SOURCE, -1, xid.toString(), message);
        return new RemoteObjectException(message, cause);
    }

    /**
     * Runs the DO leg of a task inside a started XA transaction.
     */
    public ActivationResult executeAtomicTask(XidSerial xidSerial, String serviceName, String[] args, boolean ignoreLock, String jobName, String workflowName, String priority, String serviceId, String workflowOrderId, String workflowType, String workflowState)
    {
        // Collects what the task uploads; when the transaction is not started the result carries
        // an empty map.
        ConcreteDataUploader dataUploader = new ConcreteDataUploader();
        XID xid = getXID(xidSerial);
        ExecutionDescriptor descriptor;
        // Only an ACTIVE transaction takes tasks; an unknown one, or one that was ended or
        // prepared, is refused with major code -1.
        if (xid == null || xid.getState() != XID.ACTIVE)
        {
            descriptor = new ImmutableExecutionDescriptor(RM_ERROR, MessageFormat.format(MsgHandler.getString("617", "The transaction {0} is not started."), xidSerial));
        }
        else
        {
            // The job attributes are stored on the XID, where run reads them for the execution
            // bean and the log.
            xid.setJobId(jobName);
            xid.setIgnoreLockArg(ignoreLock);
            xid.setWorkflowName(workflowName);
            xid.setPriority(priority);
            xid.setServiceId(serviceId);
            xid.setWorkflowOrderId(workflowOrderId);
            xid.setWorkflowType(workflowType);
            xid.setWorkflowState(workflowState);
            // The sequence is the number of DO legs so far plus one: after two earlier legs this
            // task is number 3. Recover serves as all three hooks.
            descriptor = runService(AtomicTask.DO, serviceName, args, xid, recover, recover, recover, dataUploader, xid.getTasks().size() + 1, xid.getState());
        }
        // The descriptor is copied into an immutable one together with the uploaded data; the
        // third value is null.
        return new ConcreteActivationResult(new ImmutableExecutionDescriptorFactory().getImmutableExecutionDescriptor(descriptor), dataUploader.getUploadedData(), null);
    }

    // ----------------------------------------------------------------------------------------
    // Transactions
    // ----------------------------------------------------------------------------------------

    public void addXID(XID xid)
    {
        // A transaction with the same XidSerial replaces the one held before.
        synchronized (transactions)
        {
            transactions.put(xid.getXidSerial(), xid);
        }
    }

    public void removeXID(XID xid)
    {
        synchronized (transactions)
        {
            transactions.remove(xid.getXidSerial());
        }
    }

    private XID getXID(XidSerial xidSerial)
    {
        synchronized (transactions)
        {
            return transactions.get(xidSerial);
        }
    }

    /**
     * An unknown XidSerial is XAER_NOTA, as the XA calls below expect.
     */
    private XID knownXID(XidSerial xidSerial) throws XAException
    {
        XID xid = getXID(xidSerial);
        if (xid == null)
            throw new XAException(XAException.XAER_NOTA);
        return xid;
    }

    public Integer getOpenTransactionCount()
    {
        synchronized (transactions)
        {
            return transactions.size();
        }
    }

    /**
     * TMNOFLAGS begins a transaction; TMJOIN and TMRESUME go on with a known one.
     */
    public void XAstart(XidSerial xidSerial, int flag) throws XAException
    {
        // The whole check and insert runs under the map lock, so two TMNOFLAGS starts of the same
        // XidSerial cannot both create an XID.
        synchronized (transactions)
        {
            XID xid = transactions.get(xidSerial);
            if (flag == XAResource.TMNOFLAGS)
            {
                // Beginning a transaction that is already known is XAER_DUPID.
                if (xid != null)
                    throw new XAException(XAException.XAER_DUPID);
                xid = new XID(xidSerial, this, log, uidGenerator.getUID());
                xid.setState(XID.ACTIVE);
                transactions.put(xidSerial, xid);
            }
            else if (flag == XAResource.TMJOIN || flag == XAResource.TMRESUME)
            {
                if (xid == null)
                    throw new XAException(XAException.XAER_NOTA);
                // Joining or resuming works only from ACTIVE or ENDED; a PREPARED transaction, for
                // instance, gives XAER_PROTO.
                if (xid.getState() != XID.ACTIVE && xid.getState() != XID.ENDED)
                    throw new XAException(XAException.XAER_PROTO);
                xid.setState(XID.ACTIVE);
            }
            else
            {
                // Any other flag, such as TMSUSPEND, is XAER_INVAL.
                throw new XAException(XAException.XAER_INVAL);
            }
        }
    }

    public void XAend(XidSerial xidSerial, int flag) throws XAException
    {
        // Ending leaves the XID in the map for the prepare or rollback that follows.
        knownXID(xidSerial).XAend(flag);
    }

    public int XAprepare(XidSerial xidSerial) throws XAException
    {
        XID xid = knownXID(xidSerial);
        int vote;
        try
        {
            vote = xid.XAprepare();
        }
        catch (XAException e)
        {
            // A rollback answer means the transaction is already gone, so it is dropped; other
            // errors keep it for a later retry or rollback.
            if (e.errorCode == XAException.XA_RBROLLBACK)
                removeXID(xid);
            throw e;
        }
        // A read-only vote ends the transaction at once, since no second phase follows it.
        if (vote == XAResource.XA_RDONLY)
            removeXID(xid);
        return vote;
    }

    public void XAcommit(XidSerial xidSerial, boolean onePhase) throws XAException
    {
        XID xid = knownXID(xidSerial);
        try
        {
            xid.XAcommit(onePhase);
        }
        catch (XAException e)
        {
            // On a rollback during commit the XID is dropped before rethrowing; other errors leave
            // it in the map.
            if (e.errorCode == XAException.XA_RBROLLBACK)
                removeXID(xid);
            throw e;
        }
        removeXID(xid);
    }

    public void XArollback(XidSerial xidSerial) throws XAException
    {
        XID xid = knownXID(xidSerial);
        // When rollback throws, the exception propagates and the XID stays in the map.
        xid.XArollback();
        removeXID(xid);
    }

    /**
     * @return the prepared transactions
     */
    public XidSerial[] XArecover(int flag)
    {
        // The flag is ignored: every call returns the full list, including transactions restored
        // at start.
        List<XidSerial> prepared = new ArrayList<XidSerial>();
        synchronized (transactions)
        {
            for (XID xid : transactions.values())
            {
                if (xid.getState() == XID.PREPARED)
                    prepared.add(xid.getXidSerial());
            }
        }
        return prepared.toArray(new XidSerial[prepared.size()]);
    }

    public void XAforget(XidSerial xidSerial) throws XAException
    {
        XID xid = knownXID(xidSerial);
        // Like rollback, a failure here leaves the XID in the map.
        xid.XAforget();
        removeXID(xid);
    }

    // ----------------------------------------------------------------------------------------
    // Life cycle
    // ----------------------------------------------------------------------------------------

    public boolean isActive()
    {
        return active;
    }

    /**
     * The RMI object that serves this manager, unexported at shutdown.
     */
    public void setRemoteObject(Remote remoteObject)
    {
        // shutdown unexports whatever object is set here.
        this.remoteObject = remoteObject;
    }

    /**
     * Stops taking work and, on another thread so that the caller gets its answer, waits for the
     * running executions, unexports the RMI object, flushes the log and ends the process.
     */
    public void shutdown()
    {
        // Cleared first, so run refuses new tasks at once while the caller still gets its answer.
        active = false;
        log.enqueueAll(2, 0, SOURCE, -1, null, MsgHandler.getString("618", "Shutting down the resource manager"));
        new Thread("resource manager shutdown")
        {
            @Override
            public void run()
            {
                stopWork();
                try
                {
                    // the answer of the shutdown call, a status call right after it, and any call
                    // still in progress go out first
                    Thread.sleep(EXIT_DELAY);
                    // unexportObject with force false answers false while calls are still in
                    // progress; the loop retries every millisecond until none is.
                    while (!UnicastRemoteObject.unexportObject(remoteObject, false))
                        Thread.sleep(1);
                }
                catch (Exception e)
                {
                    // ends anyway
                }
                // halt, not exit: the cleanup is done, and the process ends at once, between two
                // calls of a waiting controller
                Runtime.getRuntime().halt(0);
            }
        }.start();
    }

    /**
     * On a stop of the JVM, stops taking work, waits for the running executions and flushes the
     * log.
     */
    public void addGracefulShutdownHook()
    {
        // Runs on a normal JVM exit; halt in shutdown skips shutdown hooks, so there the cleanup
        // runs only on the shutdown thread.
        Runtime.getRuntime().addShutdownHook(new Thread("resource manager shutdown hook")
        {
            @Override
            public void run()
            {
                stopWork();
            }
        });
    }

    private synchronized void stopWork()
    {
        // shutdown and the hook may both arrive here; the second call returns at once.
        if (stopped)
            return;
        stopped = true;
        active = false;
        // Threads waiting for a lock are refused, so their tasks can end; otherwise the wait below
        // could block forever.
        wakeWaiters(null, false);
        waitTillAllThreadsAreCompleted();
        log.enqueueAll(2, 0, SOURCE, -1, null, MsgHandler.getString("619", "Resource manager stopped"));
        log.flush();
    }

    /**
     * Reads the configuration file again and applies its log level and database parameters.
     *
     * @return false when a change needs a restart, or the file cannot be applied
     */
    public Boolean reloadConfiguration()
    {
        try
        {
            // A successful read also replaces the static plug-in logger settings as a side effect.
            RMConfiguration newConfig = RMConfiguration.getConfiguration(new File(RMServer.getConfFile()));
            // The log level takes effect even when the database changes need a restart.
            log.setLevel(newConfig.getLogLevel());
            // Gets false back when a parameter that only a restart can change differs.
            boolean applied = RMServer.getDBThread().reconfigure(newConfig.getDatabaseParams());
            log.enqueueAll(2, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("620", "Configuration reloaded, restart needed: {0}"), !applied));
            return applied;
        }
        catch (Exception e)
        {
            log.enqueueAll(0, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("621", "Could not reload the configuration: {0}"), e));
            return false;
        }
    }

    /**
     * Returns when no execution is registered, or early if this thread is interrupted.
     */
    public void waitTillAllThreadsAreCompleted()
    {
        synchronized (executions)
        {
            while (!executions.isEmpty())
            {
                try
                {
                    executions.wait();
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Locks
    // ----------------------------------------------------------------------------------------

    /**
     * Blocks the calling atomic task until the lock it waits for is granted (true), or it is
     * discarded, killed or shut down (false). A task that ignores locks goes on at once.
     */
    public boolean suspendThread(String threadName)
    {
        // Finds the execution by thread name; with duplicate names the last one iterated wins.
        ActivationQueueBean execution = null;
        synchronized (executions)
        {
            for (Map.Entry<Thread, ActivationQueueBean> entry : executions.entrySet())
            {
                if (entry.getKey().getName().equals(threadName))
                    execution = entry.getValue();
            }
        }
        // A task that ignores locks is answered true without registering a waiter.
        if (execution != null && execution.getIgnoreLockArg())
            return true;
        // A thread that is not a registered execution waits with a null job, which only
        // wakeWaiters with a null job reaches.
        Waiter waiter = new Waiter(execution == null ? null : execution.getJobId());
        synchronized (waitingThreads)
        {
            waitingThreads.put(threadName, waiter);
        }
        // a shutdown that began meanwhile has woken the waiters already
        if (!active)
            waiter.wake(false);
        log.enqueue(2, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("700", "Thread {0} of job {1} waits for a resource lock"), threadName, waiter.jobId));
        // Blocks until wake is called or the thread is interrupted.
        boolean granted = waiter.await();
        synchronized (waitingThreads)
        {
            // Removes only this waiter, not a newer one put under the same name meanwhile.
            waitingThreads.remove(threadName, waiter);
        }
        log.enqueue(2, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("701", "Thread {0} of job {1} goes on, lock granted: {2}"), threadName, waiter.jobId, granted));
        return granted;
    }

    /**
     * Wakes the waiting threads of the job, or all of them for a null job.
     *
     * @return how many were woken
     */
    private int wakeWaiters(String jobId, boolean granted)
    {
        // Counts every matching waiter, including one already woken, whose wake has no effect.
        int woken = 0;
        synchronized (waitingThreads)
        {
            for (Waiter waiter : waitingThreads.values())
            {
                // A null job matches every waiter.
                if (jobId == null || jobId.equals(waiter.jobId))
                {
                    waiter.wake(granted);
                    woken++;
                }
            }
        }
        return woken;
    }

    /**
     * Wakes the thread that waits for the lock, which must be acquired in RESOURCE_LOCKS. With
     * jobIdentificationLegacyFlag 1 the waiting thread is found by its job instead of its name.
     */
    public void lockReleaseNotification(ResourceLockBean lock, String jobId, String threadId, int jobIdentificationLegacyFlag) throws RMConnectivityException, RMLockNotFoundException, RMSuspendedException, RMThreadNotFoundException, SQLException
    {
        // Checked first, so a suspended manager refuses the notification before looking for the
        // thread.
        if (suspended)
            throw new RMSuspendedException(MsgHandler.getString("702", "The resource manager is suspended: no lock notification is taken."));
        // The name found below replaces it, which matters when the waiter is matched by job
        // instead.
        String threadName = threadId;
        Waiter waiter = null;
        synchronized (waitingThreads)
        {
            for (Map.Entry<String, Waiter> entry : waitingThreads.entrySet())
            {
                // With flag 1 the match is by job id, otherwise by thread name; if several match,
                // the last one iterated is used.
                if (jobIdentificationLegacyFlag == 1 ? jobId.equals(entry.getValue().jobId) : entry.getKey().equals(threadId))
                {
                    threadName = entry.getKey();
                    waiter = entry.getValue();
                }
            }
        }
        if (waiter == null)
            throw new RMThreadNotFoundException(MessageFormat.format(MsgHandler.getString("703", "No thread {0} of job {1} waits for a resource lock."), threadId, jobId));
        // Checked only after a waiter is found, and by querying the database on every call.
        if (!isAcquired(lock))
            throw new RMLockNotFoundException(MessageFormat.format(MsgHandler.getString("704", "The resource lock {0} is not acquired."), String.valueOf(lock.getLockId())));
        synchronized (waitingThreads)
        {
            // Removed before the wake, so a second notification for the same thread finds no
            // waiter.
            waitingThreads.remove(threadName, waiter);
        }
        waiter.wake(true);
    }

    private boolean isAcquired(ResourceLockBean lock) throws RMConnectivityException, SQLException
    {
        // Looks up this host's locks and compares lock ids.
        Connection con = DBUtils.getSystemDBConnection(true);
        try
        {
            for (ResourceLockBean acquired : ResourceLockBean.getLocksPerHost(con, ResMgrUtils.getHostName()))
            {
                if (acquired.getLockId() == lock.getLockId())
                    return true;
            }
            return false;
        }
        finally
        {
            DBUtils.releaseSystemDBConnection(con);
        }
    }

    public boolean changePriority(long jobId, int newPriority) throws SQLException
    {
        Connection con = null;
        try
        {
            con = DBUtils.getSystemDBConnection(true);
            ResourceLockBean job = new ResourceLockBean();
            // The job id is narrowed to int for the bean.
            job.setJobId((int) jobId);
            boolean changed = job.updatePriority(con, newPriority);
            log.enqueue(2, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("705", "Priority of the resource locks of job {0} set to {1}: {2}"), String.valueOf(jobId), String.valueOf(newPriority), changed));
            return changed;
        }
        catch (RMConnectivityException e)
        {
            // Connection failures reach the caller as an SQLException carrying the original cause.
            throw new SQLException(e.getMessage(), e);
        }
        finally
        {
            DBUtils.releaseSystemDBConnection(con);
        }
    }

    /**
     * Interrupts the atomic tasks of the job and refuses the locks they wait for.
     *
     * @return how many tasks were stopped
     */
    public int killJob(long jobId)
    {
        // Compared as text against each execution's job id.
        String job = String.valueOf(jobId);
        int stopped = 0;
        synchronized (executions)
        {
            for (Map.Entry<Thread, ActivationQueueBean> entry : executions.entrySet())
            {
                if (job.equals(entry.getValue().getJobId()))
                {
                    // An interrupted thread waiting in Waiter.await is refused; run's finally
                    // clears the flag when the task ends.
                    entry.getKey().interrupt();
                    stopped++;
                }
            }
        }
        // Also refuses the job's threads that wait for a lock but are not found among the
        // executions.
        wakeWaiters(job, false);
        log.enqueue(2, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("706", "Job {0} killed: {1} atomic task(s) stopped"), job, stopped));
        return stopped;
    }

    /**
     * Deletes the waiting locks of this host and refuses them to their threads.
     */
    public void discard()
    {
        // Database rows are deleted first, then every waiting thread on this host is refused.
        deleteWaitingLocks(ResMgrUtils.getHostName());
        wakeWaiters(null, false);
    }

    /**
     * Deletes the waiting locks of a node that is down.
     */
    public void nodeDown(String node)
    {
        deleteWaitingLocks(node);
    }

    private void deleteWaitingLocks(String node)
    {
        Connection con = null;
        try
        {
            con = DBUtils.getSystemDBConnection(true);
            int deleted = ResourceLockBean.deleteResourcesWaitingForLocks(con, node);
            log.enqueue(2, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("707", "{0} waiting resource lock(s) of node {1} deleted"), deleted, node));
        }
        catch (Exception e)
        {
            log.enqueue(0, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("708", "Could not delete the waiting resource locks of node {0}: {1}"), node, e));
        }
        finally
        {
            DBUtils.releaseSystemDBConnection(con);
        }
    }

    /**
     * Sends again the lock notifications that this host could not deliver.
     */
    public void nodeUp(String node)
    {
        // The node is ignored: every notification this host still owns is sent again.
        sendOwnedNotifications();
    }

    /**
     * Deletes the remaining locks of a node that is down and grants each stream it held to the
     * next candidate.
     */
    public void takeover(String node)
    {
        Connection con = null;
        try
        {
            // Auto-commit off, so the delete and the grants below commit together.
            con = DBUtils.getSystemDBConnection(false);
            // the delete and the grants under one generic lock, which the commit releases
            ResourceLockBean.rowLock(con);
            // Read before the delete, so the freed lock arguments are still known.
            List<ResourceLockBean> freed = ResourceLockBean.getLocksPerHost(con, node);
            ResourceLockBean.deleteLocksPerHost(con, node);
            List<ResourceLockBean> granted = new ArrayList<ResourceLockBean>();
            for (ResourceLockBean lock : freed)
            {
                // Finds the next candidate for the same lock arguments, with no excluded ids.
                ResourceLockBean next = ResourceLockBean.getNextCandidate(con, lock.getLockArgs(), new Vector<Long>(), null);
                if (next != null)
                {
                    // The candidate becomes acquired, and this host takes ownership of notifying
                    // it.
                    next.setLockStatus(ResourceLockBean.LOCK_ACQUIRED);
                    next.setNotificationOwner(ResMgrUtils.getHostName());
                    next.updateLock(con);
                    granted.add(next);
                }
            }
            // Committed before any remote call, so the generic lock is not held during the
            // notifications.
            con.commit();
            // The count logged is the freed locks, not the granted ones: three freed with one
            // candidate still logs 3.
            log.enqueue(2, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("709", "Resource locks of node {0} taken over, {1} acquired"), node, freed.size()));
            // Each notification runs on its own after the commit; one failure does not stop the
            // others.
            for (ResourceLockBean next : granted)
                sendNotification(con, next);
        }
        catch (Exception e)
        {
            log.enqueue(0, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("710", "Could not take over the resource locks of node {0}: {1}"), node, e));
        }
        finally
        {
            DBUtils.releaseSystemDBConnection(con);
        }
    }

    /**
     * Notifies the manager of the lock's host that the lock is granted; once delivered, this host
     * no longer owns the notification.
     */
    private void sendNotification(Connection con, ResourceLockBean lock)
    {
        try
        {
            // The lock's host is reached by RMI on this configuration's port, with its address
            // wrapped by InetAddressUtil.
            HPIAResourceManager manager = (HPIAResourceManager) Naming.lookup("//" + InetAddressUtil.wrapInetAddress(lock.getHostName()) + ":" + config.getPort() + "/HPIAResourceManager");
            // Flag 0 makes the receiving manager match the waiting thread by name.
            manager.lockReleaseNotification(lock, lock.getJobIdStr(), lock.getThreadName(), 0);
            // Ownership is released and committed only after a successful delivery, so a failed
            // one is retried later.
            lock.updateNotificationOwner(con, true);
            con.commit();
            log.enqueue(2, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("711", "Resource lock {0} on {1} granted to thread {2} of job {3} on {4}"), String.valueOf(lock.getLockId()), lock.getLockArgs(), lock.getThreadName(), lock.getJobIdStr(), lock.getHostName()));
        }
        catch (Exception e)
        {
            // Level 1: the lock stays owned by this host and is sent again on node up or resume.
            log.enqueue(1, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("712", "Could not notify {0} of the resource lock {1}, to be sent again on node up or resume: {2}"), lock.getHostName(), String.valueOf(lock.getLockId()), e));
        }
    }

    private void sendOwnedNotifications()
    {
        Connection con = null;
        try
        {
            con = DBUtils.getSystemDBConnection(false);
            List<ResourceLockBean> owned = new ArrayList<ResourceLockBean>();
            // Rows are collected and the statement closed before any notification is sent.
            try (PreparedStatement statement = con.prepareStatement(OWNED_NOTIFICATIONS))
            {
                statement.setString(1, ResMgrUtils.getHostName());
                ResultSet rs = statement.executeQuery();
                while (rs.next())
                {
                    ResourceLockBean lock = new ResourceLockBean();
                    lock.setLockId(rs.getInt(1));
                    lock.setJobId(rs.getInt(2));
                    lock.setLockArgs(rs.getString(3));
                    lock.setThreadName(rs.getString(4));
                    lock.setHostName(rs.getString(5));
                    owned.add(lock);
                }
            }
            // Ends the read transaction before the remote calls.
            con.commit();
            for (ResourceLockBean lock : owned)
                sendNotification(con, lock);
        }
        catch (Exception e)
        {
            log.enqueue(0, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("713", "Could not send the resource lock notifications again: {0}"), e));
        }
        finally
        {
            DBUtils.releaseSystemDBConnection(con);
        }
    }

    public void suspend(boolean enqueueSuspensionLog)
    {
        // While set, run refuses atomic tasks and lockReleaseNotification refuses notifications.
        suspended = true;
        if (enqueueSuspensionLog)
            log.enqueueAll(2, 0, SOURCE, -1, null, MsgHandler.getString("714", "Resource manager suspended"));
    }

    public void resume(boolean sendNotification, boolean enqueueSuspensionLog)
    {
        suspended = false;
        if (enqueueSuspensionLog)
            log.enqueueAll(2, 0, SOURCE, -1, null, MsgHandler.getString("715", "Resource manager resumed"));
        // Delivers the notifications that could not be sent while suspended or before.
        if (sendNotification)
            sendOwnedNotifications();
    }

    public boolean isSuspended()
    {
        return suspended;
    }

    /**
     * @return whether a valid database connection can be had within DB_CHECK_TIMEOUT
     */
    public boolean checkDBConnection()
    {
        // the database module blocks until it has a valid connection: the check waits on another thread
        FutureTask<Boolean> check = new FutureTask<Boolean>(() -> {
            // Succeeds only if a connection is obtained and released; the database module may
            // block inside this call.
            DBUtils.releaseSystemDBConnection(DBUtils.getSystemDBConnection(true));
            return true;
        });
        Thread checker = new Thread(check, "database check");
        // A daemon thread, so a check still blocked does not keep the JVM alive.
        checker.setDaemon(true);
        checker.start();
        try
        {
            // A timeout, or a failure inside the check, gives false; the checker thread may still
            // be blocked afterwards.
            return check.get(DB_CHECK_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            log.enqueue(1, 0, SOURCE, -1, null, MessageFormat.format(MsgHandler.getString("716", "No database connection within {0} ms: {1}"), String.valueOf(DB_CHECK_TIMEOUT), e));
            return false;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Pools
    // ----------------------------------------------------------------------------------------

    public void createPool(PoolConfigurationDescriptor configuration) throws PoolRunningException, PoolAlreadyCreatedException, PoolingException, RMConnectivityException
    {
        // The pool methods below pass straight to PoolManager, and its exceptions reach the caller
        // unchanged.
        poolManager.createPool(configuration);
    }

    public void updatePool(PoolConfigurationDescriptor configuration) throws PoolNotCreatedException, PoolingException, RMConnectivityException
    {
        poolManager.updatePool(configuration);
    }

    public void deletePool(PoolID poolID) throws PoolRunningException, PoolNotCreatedException, PoolingException, RMConnectivityException
    {
        poolManager.deletePool(poolID);
    }

    public void enablePool(PoolID poolID) throws PoolNotCreatedException, PoolingException, RMConnectivityException
    {
        poolManager.enablePool(poolID);
    }

    public void disablePool(PoolID poolID) throws PoolNotCreatedException, PoolingException, RMConnectivityException
    {
        poolManager.disablePool(poolID);
    }

    public void register(PoolConfigurationDescriptor configuration) throws RemoteObjectException, PoolInvalidConfigurationException, RMConnectivityException, PoolingException
    {
        poolManager.registerPool(configuration);
    }

    public void unregister(PoolID poolID) throws PoolRunningException, PoolNotFoundException, RMConnectivityException, PoolingException
    {
        poolManager.unregisterPool(poolID);
    }

    public List<PoolInstanceInfo> getRunningPoolsInfo(List<PoolID> poolIDs)
    {
        return poolManager.getRunningPoolsInfo(poolIDs);
    }

    public void setPoolConfiguration(PoolConfigurationDescriptor configuration) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException, PoolNotFoundException
    {
        poolManager.setPoolConfiguration(configuration);
    }

    public void suspendPool(PoolID poolID, String reason) throws PoolClosedException, PoolNotFoundException
    {
        poolManager.suspendPool(poolID, reason);
    }

    public void resumePool(PoolID poolID, String reason) throws PoolClosedException, PoolNotFoundException
    {
        poolManager.resumePool(poolID, reason);
    }

    public void stopPool(PoolID poolID) throws RemoteObjectException, PoolNotFoundException
    {
        poolManager.stopPool(poolID);
    }

    public void killPool(PoolID poolID) throws RemoteObjectException, PoolNotFoundException
    {
        poolManager.killPool(poolID);
    }
}
