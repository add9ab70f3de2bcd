/*
 * Persists prepared transactions of this host in RM_TRANSACTIONS so a restart can give them back
 * to the transaction manager, and acts as all three transaction hooks. During execution
 * saveAtomicTaskState only records each DO leg on the in-memory XID; saveTransactionState writes
 * the XID serial and task list as one serialized blob at prepare; done deletes that row once the
 * transaction ends. At start, recover either rebuilds those rows as PREPARED XIDs in the ResMgr,
 * with this object as their hooks, or deletes them all when saveOldTrans is false.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.List;

import javax.transaction.xa.XAException;

/**
 * Keeps the prepared transactions of this host in the RM_TRANSACTIONS table, so that a restart can
 * give them back to the transaction manager, and serves as the hooks of the transactions that the
 * XA calls run.
 */
public class Recover implements AtomicTaskStateSaver, TransactionStateSaver, DoneRequestor
{
    /** Whether the prepared transactions found at start are kept (true) or deleted. */
    public static boolean saveOldTrans = true;

    /**
     * TASKS holds a serialized two-element array: the XidSerial at index 0 and the task list at
     * index 1.
     */
    private static final String INSERT = "INSERT INTO RM_TRANSACTIONS (XIDSTR, HOST_NAME, STATE, TASKS) VALUES (?, ?, ?, ?)";
    private static final String DELETE = "DELETE FROM RM_TRANSACTIONS WHERE XIDSTR = ? AND HOST_NAME = ?";
    /**
     * Rows are scoped by HOST_NAME, so each host recovers only its own transactions.
     */
    private static final String SELECT = "SELECT XIDSTR, TASKS FROM RM_TRANSACTIONS WHERE HOST_NAME = ?";
    private static final String DELETE_HOST = "DELETE FROM RM_TRANSACTIONS WHERE HOST_NAME = ?";

    private final Logger log;

    public Recover(Logger log)
    {
        this.log = log;
    }

    /**
     * Nothing is written here; the tasks reach the table only when saveTransactionState runs at
     * prepare.
     */
    @Override
    public void saveAtomicTaskState(XID xid, String serviceName, String[] args)
    {
        xid.addTask(serviceName, args);
    }

    /**
     * Writes the prepared transaction with its tasks.
     */
    @Override
    public void saveTransactionState(XID xid) throws XAException
    {
        Connection con = null;
        try
        {
            // The insert is committed explicitly below, so it is either wholly stored or not at
            // all.
            con = DBUtils.getSystemDBConnection(false);
            PreparedStatement stmt = con.prepareStatement(INSERT);
            stmt.setString(1, xid.toString());
            stmt.setString(2, ResMgrUtils.getHostName());
            stmt.setInt(3, XID.PREPARED);
            // The element order must match the unpacking in recover, which casts index 0 to
            // XidSerial and index 1 to the task list.
            DBUtils.setObjectStream(4, stmt, new Object[] {xid.getXidSerial(), xid.getTasks()});
            stmt.executeUpdate();
            stmt.close();
            con.commit();
        }
        catch (Exception e)
        {
            log.enqueue(0, 0, "Recover", -1, xid.toString(), MessageFormat.format(MsgHandler.getString("605", "Could not save the prepared transaction: {0}"), e));
            // An XAER_RMERR with the original cause tells the transaction manager that the prepare
            // failed inside the resource manager.
            XAException failure = new XAException(XAException.XAER_RMERR);
            failure.initCause(e);
            throw failure;
        }
        finally
        {
            // Runs on success and failure alike, also when no connection was obtained.
            DBUtils.releaseSystemDBConnection(con);
        }
    }

    /**
     * Removes the transaction's row, if it has one.
     */
    @Override
    public void done(XID xid)
    {
        Connection con = null;
        try
        {
            // No explicit commit follows for this delete, unlike the insert above.
            con = DBUtils.getSystemDBConnection(true);
            PreparedStatement stmt = con.prepareStatement(DELETE);
            stmt.setString(1, xid.toString());
            stmt.setString(2, ResMgrUtils.getHostName());
            stmt.executeUpdate();
            stmt.close();
        }
        catch (Exception e)
        {
            // A failed delete is only logged; the row stays and is picked up again by recover at
            // the next start.
            log.enqueue(0, 0, "Recover", -1, xid.toString(), MessageFormat.format(MsgHandler.getString("606", "Could not remove the saved transaction: {0}"), e));
        }
        finally
        {
            DBUtils.releaseSystemDBConnection(con);
        }
    }

    /**
     * Reads this host's prepared transactions. With saveOldTrans they are handed to the resource
     * manager as prepared transactions; without, they are deleted.
     */
    void recover(ResMgr resMgr) throws Exception
    {
        // Obtained outside the try, so a connection failure propagates to the ResMgr constructor
        // and aborts its start.
        Connection con = DBUtils.getSystemDBConnection(true);
        try
        {
            String host = ResMgrUtils.getHostName();
            if (!saveOldTrans)
            {
                PreparedStatement stmt = con.prepareStatement(DELETE_HOST);
                stmt.setString(1, host);
                // The returned count is the number of rows removed, logged for the operator.
                int deleted = stmt.executeUpdate();
                stmt.close();
                log.enqueueAll(2, 0, "Recover", -1, null, MessageFormat.format(MsgHandler.getString("607", "{0} prepared transaction(s) of an earlier run deleted"), deleted));
                return;
            }
            PreparedStatement stmt = con.prepareStatement(SELECT);
            stmt.setString(1, host);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                // Unpacks the blob written by saveTransactionState in the same order.
                Object[] saved = (Object[]) DBUtils.getObjectFromBlob(rs.getBlob("TASKS"));
                // The recovered transaction gets a fresh id from this run's generator; only its
                // XidSerial comes from the saved row.
                XID xid = new XID((XidSerial) saved[0], resMgr, log, resMgr.getUidGenerator().getUID());
                xid.setTasks((List<Object[]>) saved[1]);
                xid.setState(XID.PREPARED);
                // With this object as hooks, the end of a recovered transaction reaches done and
                // deletes its row.
                xid.setHooks(this, this);
                // Putting it in the transaction map makes XArecover report it and lets commit or
                // rollback find it.
                resMgr.addXID(xid);
                log.enqueueAll(2, 0, "Recover", -1, xid.toString(), MsgHandler.getString("608", "Prepared transaction of an earlier run recovered"));
            }
            stmt.close();
        }
        finally
        {
            DBUtils.releaseSystemDBConnection(con);
        }
    }
}
