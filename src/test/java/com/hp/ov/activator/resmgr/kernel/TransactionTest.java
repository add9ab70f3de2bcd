/*
 * Runs the transaction kernel in this JVM instead of a server process. It sets RMServer's static
 * configuration, database pool and logger directly, and deploys a PAR built from tasks11. Each new
 * ResMgr stands for a restart: a transaction saved by Recover is either kept and offered to
 * XArecover, or deleted, depending on Recover.saveOldTrans at construction. The second test
 * follows a branch ended with TMFAIL through the XA calls that are then refused.
 */
package com.hp.ov.activator.resmgr.kernel;

import static com.hp.ov.activator.resmgr.TestSupport.buildPar;
import static com.hp.ov.activator.resmgr.TestSupport.freePort;
import static com.hp.ov.activator.resmgr.TestSupport.startDatabase;
import static com.hp.ov.activator.resmgr.TestSupport.writeConfig;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.XidSerial;

import java.io.File;
import java.nio.file.Files;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Transactions in the kernel, in this JVM: a restart through Recover, and the states of XID.
 */
class TransactionTest
{
    @TempDir
    static File dir;
    static Server database;
    static DeploymentAdapter adapter;

    @BeforeAll
    static void start() throws Exception
    {
        database = startDatabase(dir);
        // These statics are filled before any ResMgr is built, because restart() reads
        // RMServer.rmConfig and RMServer.log.
        RMServer.rmConfig = RMConfiguration.getConfiguration(writeConfig(dir, database.getPort(), freePort()));
        RMServer.loadResMgrDBPool();
        RMServer.log = new Logger();
        RMServer.log.setDirectory(dir);
        // The module name sets the log file that the first test reads, test_1.log in dir.
        RMServer.log.setModule("test");
        buildPar(new File(dir, "var"), "demo-1.1.jar", "tasks11");
        // One adapter, from one deployment, serves every restart.
        adapter = new DeploymentAdapter(new File(dir, "var"), RMServer.log, false, true, null, null);
    }

    @AfterAll
    static void stop()
    {
        database.stop();
    }

    /** A prepared transaction that wrote the file, as a stopped manager leaves it. */
    static XID prepared(String gtrid, File file) throws Exception
    {
        // The transaction has format 2, the name's bytes as gtrid and a null branch qualifier. The
        // file is written before the task is added, and saveTransactionState stores the
        // transaction as a prepared one left behind by a stopped manager.
        XID xid = new XID(new XidSerial(2, gtrid.getBytes(), null), null, RMServer.log, 1);
        Files.write(file.toPath(), "x".getBytes());
        xid.addTask("at.WriteTask", new String[] {file.getPath()});
        new Recover(RMServer.log).saveTransactionState(xid);
        return xid;
    }

    static ResMgr restart(boolean saveOldTransactions) throws Exception
    {
        // The static flag is set right before construction, so each restart chooses between
        // keeping and deleting.
        Recover.saveOldTrans = saveOldTransactions;
        return new ResMgr(RMServer.log, adapter, null, null, RMServer.rmConfig);
    }

    @Test
    void aPreparedTransactionOutlivesARestartOrIsDeleted() throws Exception
    {
        File kept = new File(dir, "kept");
        XID xid = prepared("kept", kept);
        ResMgr resMgr = restart(true);
        // A recovery scan from the start returns exactly the saved transaction.
        assertArrayEquals(new XidSerial[] {xid.getXidSerial()}, resMgr.XArecover(XAResource.TMSTARTRSCAN));
        resMgr.XArollback(xid.getXidSerial());
        // Rolling back the recovered transaction removes the file its task was given.
        assertFalse(kept.exists());
        // The rolled-back transaction is not found on the next restart.
        assertEquals(0, restart(true).getOpenTransactionCount().intValue());

        File dropped = new File(dir, "dropped");
        prepared("dropped", dropped);
        // A restart with the flag off drops the saved transaction. The next restart with the flag
        // on still finds nothing, so it is gone rather than hidden.
        assertEquals(0, restart(false).getOpenTransactionCount().intValue());
        assertEquals(0, restart(true).getOpenTransactionCount().intValue());
        // Deleting does not roll the task back, so the file stays.
        assertTrue(dropped.exists());
        // Flushed so the deletion notice is in the file before it is read.
        RMServer.log.flush();
        assertTrue(new String(Files.readAllBytes(new File(dir, "test_1.log").toPath())).contains("1 prepared transaction(s) of an earlier run deleted"));
    }

    @Test
    void aFailedBranchCanOnlyRollBack() throws Exception
    {
        ResMgr resMgr = restart(true);
        XidSerial xidSerial = new XidSerial(3, "failed".getBytes(), null);
        resMgr.XAstart(xidSerial, XAResource.TMNOFLAGS);
        // TMFAIL ends the branch as failed; from here on only rollback is allowed.
        resMgr.XAend(xidSerial, XAResource.TMFAIL);

        // A second end is out of order and gives XAER_PROTO. A one-phase commit gives
        // XA_RBROLLBACK, and the branch is no longer open afterwards.
        assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> resMgr.XAend(xidSerial, XAResource.TMSUCCESS)).errorCode);
        assertEquals(XAException.XA_RBROLLBACK, assertThrows(XAException.class, () -> resMgr.XAcommit(xidSerial, true)).errorCode);
        assertEquals(0, resMgr.getOpenTransactionCount().intValue());

        // The same id can start again once the failed branch is gone; prepare after TMFAIL is
        // refused the same way as commit.
        resMgr.XAstart(xidSerial, XAResource.TMNOFLAGS);
        resMgr.XAend(xidSerial, XAResource.TMFAIL);
        assertEquals(XAException.XA_RBROLLBACK, assertThrows(XAException.class, () -> resMgr.XAprepare(xidSerial)).errorCode);
        assertEquals(0, resMgr.getOpenTransactionCount().intValue());
    }
}
