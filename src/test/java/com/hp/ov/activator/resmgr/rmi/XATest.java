/*
 * Starts a database, the demo-1.1 PAR and a server, then drives XA calls over RMI. run starts a
 * branch, runs WriteTask once per file inside it and ends the branch. The tests then prepare,
 * commit, roll back, recover or forget it, and check the files and open-transaction count. Each
 * test uses its own gtrid so branches never collide on the shared server.
 */
package com.hp.ov.activator.resmgr.rmi;

import static com.hp.ov.activator.resmgr.TestSupport.buildPar;
import static com.hp.ov.activator.resmgr.TestSupport.freePort;
import static com.hp.ov.activator.resmgr.TestSupport.lookup;
import static com.hp.ov.activator.resmgr.TestSupport.startDatabase;
import static com.hp.ov.activator.resmgr.TestSupport.startServer;
import static com.hp.ov.activator.resmgr.TestSupport.writeConfig;
import static javax.transaction.xa.XAResource.TMNOFLAGS;
import static javax.transaction.xa.XAResource.TMSTARTRSCAN;
import static javax.transaction.xa.XAResource.TMSUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.resmgr.TestSupport.Child;
import com.hp.ov.activator.resmgr.XidSerial;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XA calls of HPIAResourceManager on a running RMServer.
 */
class XATest
{
    @TempDir
    static File dir;
    static Server database;
    static Child server;
    static HPIAResourceManager rm;

    @BeforeAll
    static void start() throws Exception
    {
        database = startDatabase(dir);
        buildPar(new File(dir, "var"), "demo-1.1.jar", "tasks11");
        int port = freePort();
        server = startServer(writeConfig(dir, database.getPort(), port));
        rm = lookup(port);
    }

    @AfterAll
    static void stop() throws Exception
    {
        rm.shutdown();
        server.awaitEnd();
        database.stop();
    }

    static XidSerial xid(String gtrid)
    {
        // Format id 1 and branch qualifier "b"; only the gtrid differs between tests.
        return new XidSerial(1, gtrid.getBytes(), "b".getBytes());
    }

    /** Starts the transaction, writes the files in it, and ends it. */
    static XidSerial run(String gtrid, String... files) throws Exception
    {
        XidSerial xid = xid(gtrid);
        // TMNOFLAGS starts a new branch; TMSUCCESS later ends the association so the branch can be
        // prepared.
        rm.start(xid, TMNOFLAGS);
        for (String file : files)
            assertEquals(0, rm.executeAtomicTask(xid, "at.WriteTask", new String[] {new File(dir, file).getPath(), "x"}, false, "7", "wf", "1", "s", "o", "t", "st").getExecutionDescriptor().getMajorCode());
        rm.end(xid, TMSUCCESS);
        return xid;
    }

    static boolean exists(String file)
    {
        return new File(dir, file).exists();
    }

    static void assertXAError(int code, Executable call)
    {
        assertEquals(code, assertThrows(XAException.class, call).errorCode);
    }

    @Test
    void twoPhaseCommitKeepsBothTasks() throws Exception
    {
        XidSerial xid = run("commit", "c1", "c2");
        // After prepare the branch stays open, counted once, until it is committed.
        assertEquals(XAResource.XA_OK, rm.prepare(xid));
        assertEquals(1, rm.getOpenTransactionCount().intValue());
        // false means two-phase, which requires the prepare above.
        rm.commit(xid, false);

        assertTrue(exists("c1") && exists("c2"));
        assertEquals(0, rm.getOpenTransactionCount().intValue());
    }

    @Test
    void rollbackUndoesBothTasksNewestFirst() throws Exception
    {
        XidSerial xid = run("rollback", "r1", "r2");
        assertEquals(XAResource.XA_OK, rm.prepare(xid));
        rm.rollback(xid);

        assertFalse(exists("r1") || exists("r2"));
        // This config has no plugin log fragments, and the plugin log is read from var/log.
        String log = new String(Files.readAllBytes(new File(dir, "var/log/demo_1.log").toPath()));
        // UNDO runs newest first, so r2 is deleted before r1.
        assertTrue(log.indexOf("deleted r2") < log.indexOf("deleted r1"));
    }

    @Test
    void onePhaseCommitAndReadOnlyPrepare() throws Exception
    {
        // true commits in one phase with no prepare.
        rm.commit(run("one", "o1"), true);
        assertTrue(exists("o1"));

        // A branch with no tasks prepares as read-only and leaves no open transaction.
        assertEquals(XAResource.XA_RDONLY, rm.prepare(run("empty")));
        assertEquals(0, rm.getOpenTransactionCount().intValue());
    }

    @Test
    void recoverListsPreparedOnesAndForgetRemovesOne() throws Exception
    {
        XidSerial xid = run("recover", "p1");
        rm.prepare(xid);
        // TMSTARTRSCAN starts a recovery scan, which is expected to list the prepared branch.
        assertTrue(Arrays.asList(rm.recover(TMSTARTRSCAN)).contains(xid));

        rm.forget(xid);
        assertFalse(Arrays.asList(rm.recover(TMSTARTRSCAN)).contains(xid));
        assertEquals(0, rm.getOpenTransactionCount().intValue());
    }

    @Test
    void wrongCallsGiveTheirXAErrors() throws Exception
    {
        XidSerial xid = run("wrong", "w1");
        // Reusing a live xid gives XAER_DUPID; a two-phase commit without prepare gives
        // XAER_PROTO; after rollback the xid is unknown to every call.
        assertXAError(XAException.XAER_DUPID, () -> rm.start(xid, TMNOFLAGS));
        assertXAError(XAException.XAER_PROTO, () -> rm.commit(xid, false));
        rm.rollback(xid);
        assertXAError(XAException.XAER_NOTA, () -> rm.end(xid, TMSUCCESS));
        assertXAError(XAException.XAER_NOTA, () -> rm.commit(xid, true));
        assertXAError(XAException.XAER_NOTA, () -> rm.rollback(xid));
        // A task under a never-started xid comes back as a nonzero major code, not an exception.
        assertNotEquals(0, rm.executeAtomicTask(xid("never"), "at.WriteTask", new String[] {"n", "x"}, false, "7", "wf", "1", "s", "o", "t", "st").getExecutionDescriptor().getMajorCode());
    }
}
