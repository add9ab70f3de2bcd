/*
 * Tracks one transaction through its XA life: XAend moves it from ACTIVE to ENDED or
 * ROLLBACK_ONLY, XAprepare saves it through the TransactionStateSaver hook and marks it PREPARED,
 * and XAcommit, XArollback and XAforget each finish in done(), which clears the recorded tasks and
 * notifies the DoneRequestor. Rollback replays each recorded task's UNDO leg through
 * ResMgr.runService. The state and task methods lock on the instance; the job and workflow fields
 * are plain unsynchronized properties.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * One transaction of the resource manager: its state, the job it runs for and the atomic tasks
 * whose DO leg ran in it, which its rollback undoes, newest first.
 */
public class XID
{
    /**
     * A new XID starts with state 0, which matches none of these, so setState(ACTIVE) must run
     * before XAend accepts it.
     */
    public static final int ACTIVE = 1;
    public static final int ENDED = 2;
    public static final int ROLLBACK_ONLY = 3;
    public static final int PREPARED = 4;

    private final XidSerial xidSerial;
    private final ResMgr resMgr;
    private final Logger log;
    private final long transactionId;
    private int state;
    private String jobId;
    private boolean redirected;
    private boolean ignoreLockArg;
    private String workflowName;
    private String priority;
    private String serviceId;
    private String workflowOrderId;
    private String workflowType;
    private String workflowState;
    /** Each task is {service name, String[] args}. */
    private ArrayList<Object[]> tasks = new ArrayList<Object[]>();
    /**
     * Both hooks stay null until setHooks; with null hooks, prepare skips saving and done()
     * notifies no one.
     */
    private TransactionStateSaver transactionStateSaver;
    private DoneRequestor doneRequestor;

    public XID(XidSerial xidSerial, ResMgr resMgr, Logger log, long transactionId)
    {
        this.xidSerial = xidSerial;
        this.resMgr = resMgr;
        this.log = log;
        this.transactionId = transactionId;
    }

    public synchronized void addTask(String serviceName, String[] args)
    {
        tasks.add(new Object[] {serviceName, args});
    }

    /**
     * The returned list is a copy, so callers cannot add to or reorder the tasks, but the Object[]
     * entries and their arg arrays are shared.
     */
    public synchronized ArrayList<Object[]> getTasks()
    {
        return new ArrayList<Object[]>(tasks);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this XID.
     */
    synchronized void setTasks(List<Object[]> tasks)
    {
        this.tasks = new ArrayList<Object[]>(tasks);
    }

    /**
     * Not synchronized, unlike the task and state methods.
     */
    void setHooks(TransactionStateSaver transactionStateSaver, DoneRequestor doneRequestor)
    {
        this.transactionStateSaver = transactionStateSaver;
        this.doneRequestor = doneRequestor;
    }

    public synchronized void XAend(int flag) throws XAException
    {
        if (state != ACTIVE)
            throw new XAException(XAException.XAER_PROTO);
        // Any flag other than TMFAIL, such as TMSUCCESS, ends normally; TMFAIL makes a later
        // prepare or one-phase commit roll back.
        state = flag == XAResource.TMFAIL ? ROLLBACK_ONLY : ENDED;
    }

    /**
     * @return XA_OK once the transaction is saved, or XA_RDONLY when no task ran in it
     */
    public synchronized int XAprepare() throws XAException
    {
        // The rollback runs here before XA_RBROLLBACK is thrown, so the caller has nothing left to
        // undo.
        if (state == ROLLBACK_ONLY)
        {
            XArollback();
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        if (state != ENDED)
            throw new XAException(XAException.XAER_PROTO);
        // With no task there is nothing to save or undo; done() releases the XID and XA_RDONLY
        // tells the coordinator no commit is needed.
        if (tasks.isEmpty())
        {
            done();
            return XAResource.XA_RDONLY;
        }
        // Saving happens before the state change, so if the saver throws, the state stays ENDED.
        if (transactionStateSaver != null)
            transactionStateSaver.saveTransactionState(this);
        state = PREPARED;
        return XAResource.XA_OK;
    }

    /**
     * A one-phase commit needs an ended transaction, a two-phase one a prepared transaction.
     */
    public synchronized void XAcommit(boolean onePhase) throws XAException
    {
        if (onePhase && state == ROLLBACK_ONLY)
        {
            XArollback();
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        // For example, a two-phase commit on an ENDED transaction whose prepare was skipped fails
        // with XAER_PROTO.
        if (state != (onePhase ? ENDED : PREPARED))
            throw new XAException(XAException.XAER_PROTO);
        // The task count is read before done() clears the list.
        log.enqueue(2, 0, "XID", -1, toString(), MessageFormat.format(MsgHandler.getString("602", "Transaction committed, {0} task(s)"), tasks.size()));
        done();
    }

    /**
     * Runs the UNDO leg of each recorded task, newest first. A failed UNDO is logged and the others
     * still run.
     */
    public synchronized void XArollback() throws XAException
    {
        // Newest first: tasks recorded as A then B are undone B then A. No state check is made, so
        // any state can be rolled back.
        for (int i = tasks.size() - 1; i >= 0; i--)
        {
            String serviceName = (String) tasks.get(i)[0];
            String[] args = (String[]) tasks.get(i)[1];
            // The UNDO runs within this same XID and with its hooks.
            ExecutionDescriptor undo = resMgr.runService(AtomicTask.UNDO, serviceName, args, this, null, transactionStateSaver, doneRequestor, new NullDataUploader(AtomicTask.UNDO), -1, -1);
            if (undo.getMajorCode() != 0)
                log.enqueue(0, 0, "XID", -1, toString(), MessageFormat.format(MsgHandler.getString("603", "UNDO of {0} failed: {1}"), serviceName, undo.getDescription()));
        }
        // Counts every recorded task, including those whose UNDO failed.
        log.enqueue(2, 0, "XID", -1, toString(), MessageFormat.format(MsgHandler.getString("604", "Transaction rolled back, {0} task(s) undone"), tasks.size()));
        done();
    }

    public synchronized void XAforget()
    {
        done();
    }

    /**
     * Each caller holds the lock; the DoneRequestor receives this XID with its task list already
     * empty.
     */
    private void done()
    {
        tasks.clear();
        if (doneRequestor != null)
            doneRequestor.done(this);
    }

    public XidSerial getXidSerial()
    {
        return xidSerial;
    }

    public long getTransactionId()
    {
        return transactionId;
    }

    public synchronized int getState()
    {
        return state;
    }

    public synchronized void setState(int state)
    {
        this.state = state;
    }

    public String getJobId()
    {
        return jobId;
    }

    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    public boolean isRedirected()
    {
        return redirected;
    }

    public void setRedirected(boolean redirected)
    {
        this.redirected = redirected;
    }

    public boolean getIgnoreLockArg()
    {
        return ignoreLockArg;
    }

    public void setIgnoreLockArg(boolean ignoreLockArg)
    {
        this.ignoreLockArg = ignoreLockArg;
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public void setWorkflowName(String workflowName)
    {
        this.workflowName = workflowName;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    public String getServiceId()
    {
        return serviceId;
    }

    public void setServiceId(String serviceId)
    {
        this.serviceId = serviceId;
    }

    public String getWorkflowOrderId()
    {
        return workflowOrderId;
    }

    public void setWorkflowOrderId(String workflowOrderId)
    {
        this.workflowOrderId = workflowOrderId;
    }

    public String getWorkflowType()
    {
        return workflowType;
    }

    public void setWorkflowType(String workflowType)
    {
        this.workflowType = workflowType;
    }

    public String getWorkflowState()
    {
        return workflowState;
    }

    public void setWorkflowState(String workflowState)
    {
        this.workflowState = workflowState;
    }

    @Override
    public String toString()
    {
        // Log entries use this text to name the transaction.
        return xidSerial.toString();
    }
}
