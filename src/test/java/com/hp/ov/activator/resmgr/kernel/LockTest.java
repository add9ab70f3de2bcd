/*
 * Starts an H2 database with this host and node2 in the cluster node list, builds the lock PAR
 * into the var folder, runs RMServer in a child JVM and then calls it over RMI. Each lock task
 * runs on a pool thread of its own, so several tasks can block at once while they wait for a
 * stream. The tests watch RESOURCE_LOCKS directly and write rows by hand where other nodes or the
 * engine would. Each test uses its own stream name and job numbers, and checkDBConnection runs
 * last because it stops the database.
 */
package com.hp.ov.activator.resmgr.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.TestSupport;
import com.hp.ov.activator.resmgr.exception.RMLockNotFoundException;
import com.hp.ov.activator.resmgr.exception.RMSuspendedException;
import com.hp.ov.activator.resmgr.exception.RMThreadNotFoundException;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lock and keep-alive calls through RMI, with the sample PAR's lock task (stream, job,
 * priority) run as the workflow engine runs it, on a thread of its own.
 */
@Timeout(60)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LockTest
{
    static final String HOST = ResMgrUtils.getHostName();
    /**
     * A cached pool gives each lock task its own thread, so a blocked task never holds up the next
     * submission.
     */
    static final ExecutorService engine = Executors.newCachedThreadPool();

    @TempDir
    static File dir;
    static Server db;
    static TestSupport.Child server;
    static HPIAResourceManager rm;

    @BeforeAll
    static void start() throws Exception
    {
        db = TestSupport.startDatabase(dir);
        sql("INSERT INTO CLUSTERNODELIST VALUES (?, 1, 0), ('node2', 1, 0)", HOST);
        int port = TestSupport.freePort();
        File config = TestSupport.writeConfig(dir, db.getPort(), port);
        // The jar is built before the server starts, into par under the configuration's var
        // folder.
        TestSupport.buildPar(new File(dir, "var"), "demo-1.0.jar", "locks");
        server = TestSupport.startServer(config);
        rm = TestSupport.lookup(port);
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.process.destroy();
        server.awaitEnd();
        db.stop();
    }

    /** The first column of the first row, null when none; null for an update. */
    static String sql(String sql, Object... values) throws Exception
    {
        // Each call uses a connection of its own in auto-commit mode, so the server sees every
        // change at once.
        try (Connection con = TestSupport.connect(db); PreparedStatement statement = con.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
                statement.setObject(i + 1, values[i]);
            // execute returns false when the statement produced an update count, and this helper
            // reports that as null.
            if (!statement.execute())
                return null;
            ResultSet rs = statement.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static Future<ExecutionDescriptor> lockTask(String stream, int job)
    {
        // The task's parameters are the stream, the job number and 5. The tests read the major
        // code of the returned execution descriptor.
        return engine.submit(() -> rm.executeAtomicTask("demo.LockTask", new String[] {stream, "" + job, "5"}, false, "" + job, "wf", "5", "s", "o", "t", "st").getExecutionDescriptor());
    }

    /** Waits until the lock task of the job waits for its lock: a notification finds the thread, not the lock. */
    static ResourceLockBean waiting(int job) throws Exception
    {
        ResourceLockBean lock = new ResourceLockBean();
        lock.setJobId(job);
        while (true)
        {
            // There is nothing to notify until the job's row exists, so until then the loop sleeps
            // and asks again.
            String id = sql("SELECT LOCK_ID FROM RESOURCE_LOCKS WHERE JOB_ID = ?", job);
            if (id != null)
            {
                lock.setLockId(Integer.parseInt(id));
                lock.setThreadName(sql("SELECT THREAD_ID FROM RESOURCE_LOCKS WHERE JOB_ID = ?", job));
                try
                {
                    // With flag 0 the server looks the thread up by its name. Once the thread
                    // waits, the notification finds it but no granted lock, and that exception
                    // ends the loop. The class timeout of 60 seconds is the loop's only bound.
                    notify(lock, 0);
                }
                catch (RMLockNotFoundException e)
                {
                    return lock;
                }
                catch (RMThreadNotFoundException e)
                {
                    // not waiting yet
                }
            }
            Thread.sleep(50);
        }
    }

    static void notify(ResourceLockBean lock, int flag) throws Exception
    {
        rm.lockReleaseNotification(lock, lock.getJobIdStr(), lock.getThreadName(), flag);
    }

    @Test
    void notificationWakesTheWaitingTask() throws Exception
    {
        assertEquals(0, lockTask("A", 10).get().getMajorCode());
        Future<ExecutionDescriptor> second = lockTask("A", 11);
        ResourceLockBean lock = waiting(11);
        // A wrong thread name is refused even while job 11 is waiting.
        assertThrows(RMThreadNotFoundException.class, () -> rm.lockReleaseNotification(lock, "11", "no such thread", 0));
        // the engine ends job 10, which releases its lock (UNDO), and grants the stream to job 11
        assertEquals(0, rm.executeUndo("demo.LockTask", new String[] {"A", "10", "5"}).getMajorCode());
        assertNull(sql("SELECT LOCK_ID FROM RESOURCE_LOCKS WHERE JOB_ID = 10"));
        // Setting LOCK_STATUS to 1 for job 11 is the grant, and the notification below then wakes
        // its thread.
        sql("UPDATE RESOURCE_LOCKS SET LOCK_STATUS = 1 WHERE JOB_ID = 11");
        rm.suspend(false);
        // While the server is suspended, notifications are refused with RMSuspendedException.
        assertThrows(RMSuspendedException.class, () -> notify(lock, 0));
        rm.resume(false, false);
        notify(lock, 0);
        assertEquals(0, second.get().getMajorCode());

        // flag 1: the waiting thread is found by its job
        Future<ExecutionDescriptor> third = lockTask("A", 12);
        ResourceLockBean byJob = waiting(12);
        sql("UPDATE RESOURCE_LOCKS SET LOCK_STATUS = 1 WHERE JOB_ID = 12");
        // With a wrong thread name, only the job can lead the flag-1 notification to the waiting
        // thread.
        byJob.setThreadName("unknown");
        notify(byJob, 1);
        assertEquals(0, third.get().getMajorCode());
    }

    @Test
    void changePriority() throws Exception
    {
        assertEquals(0, lockTask("B", 20).get().getMajorCode());
        // Returns true when the job has a lock row, whose PRIORITY becomes 9. Job 21 has no row,
        // so the second call returns false.
        assertTrue(rm.changePriority(20, 9));
        assertEquals("9", sql("SELECT PRIORITY FROM RESOURCE_LOCKS WHERE JOB_ID = 20"));
        assertFalse(rm.changePriority(21, 9));
    }

    @Test
    void killJob() throws Exception
    {
        assertEquals(0, lockTask("C", 30).get().getMajorCode());
        Future<ExecutionDescriptor> task = lockTask("C", 31);
        waiting(31);
        // killJob returns 1 here, the waiting task ends with a non-zero code and its lock row is
        // gone.
        assertEquals(1, rm.killJob(31));
        assertNotEquals(0, task.get().getMajorCode());
        assertNull(sql("SELECT LOCK_ID FROM RESOURCE_LOCKS WHERE JOB_ID = 31"));
    }

    @Test
    void discard() throws Exception
    {
        assertEquals(0, lockTask("D", 40).get().getMajorCode());
        // Job 41 gets a waiting row on stream D for this host, with no task thread behind it.
        sql("INSERT INTO RESOURCE_LOCKS (LOCK_ID, JOB_ID, LOCK_PARAMS, LOCK_STATUS, HOST_NAME) VALUES (RESOURCE_LOCKS_SEQ.NEXTVAL, 41, 'D', 0, ?)", HOST);
        Future<ExecutionDescriptor> task = lockTask("D", 42);
        waiting(42);
        rm.discard();
        assertNotEquals(0, task.get().getMajorCode());
        // discard removed both waiting rows, 41 and 42, and ended task 42. Only the holder, 40,
        // remains, so LISTAGG gives 40.
        assertEquals("40", sql("SELECT LISTAGG(JOB_ID) FROM RESOURCE_LOCKS WHERE LOCK_PARAMS = 'D'"));
    }

    @Test
    void nodeDownTakeoverAndNodeUp() throws Exception
    {
        // node2 holds stream E for job 50 with status 1, while node2's job 51 waits behind it at
        // priority 9.
        sql("INSERT INTO RESOURCE_LOCKS (LOCK_ID, JOB_ID, LOCK_PARAMS, PRIORITY, LOCK_STATUS, HOST_NAME) VALUES (RESOURCE_LOCKS_SEQ.NEXTVAL, 50, 'E', 5, 1, 'node2'), (RESOURCE_LOCKS_SEQ.NEXTVAL, 51, 'E', 9, 0, 'node2')");
        Future<ExecutionDescriptor> task = lockTask("E", 52);
        waiting(52);
        rm.nodeDown("node2");
        // nodeDown removed node2's waiting row 51 and kept its granted row 50.
        assertEquals("50", sql("SELECT LISTAGG(JOB_ID) FROM RESOURCE_LOCKS WHERE HOST_NAME = 'node2'"));
        // suspended, this host cannot take the notification of the grant
        rm.suspend(false);
        try (Connection con = TestSupport.connect(db))
        {
            // another node holds the generic lock: the takeover deletes nothing until it is released
            con.setAutoCommit(false);
            // FOR UPDATE inside an open transaction holds the GENERIC_LOCK row until the commit
            // below.
            con.createStatement().executeQuery("SELECT * FROM GENERIC_LOCK FOR UPDATE");
            Future<?> takeover = engine.submit(() -> {
                rm.takeover("node2");
                return null;
            });
            // Half a second later node2's row is still there, which shows that the takeover is
            // blocked.
            Thread.sleep(500);
            assertEquals("50", sql("SELECT LISTAGG(JOB_ID) FROM RESOURCE_LOCKS WHERE HOST_NAME = 'node2'"));
            con.commit();
            takeover.get();
        }
        assertNull(sql("SELECT JOB_ID FROM RESOURCE_LOCKS WHERE HOST_NAME = 'node2'"));
        // Job 52 was granted, and because this host is suspended, the grant waits with this host
        // as its notification owner.
        assertEquals(HOST, sql("SELECT NOTIFICATION_OWNER FROM RESOURCE_LOCKS WHERE JOB_ID = 52 AND LOCK_STATUS = 1"));
        rm.resume(false, false);
        // Resuming alone does not deliver the pending grant. nodeUp below does, and it also clears
        // the notification owner.
        assertFalse(task.isDone());
        rm.nodeUp("node2");
        assertEquals(0, task.get().getMajorCode());
        assertNull(sql("SELECT NOTIFICATION_OWNER FROM RESOURCE_LOCKS WHERE JOB_ID = 52"));
    }

    @Test
    void suspendResumeAndWaitForTasks() throws Exception
    {
        rm.suspend(true);
        assertTrue(rm.isSuspended());
        // While the server is suspended, a new task ends with a non-zero code.
        assertNotEquals(0, lockTask("F", 60).get().getMajorCode());
        rm.resume(true, true);
        assertFalse(rm.isSuspended());
        File log = new File(dir, "var/log/resmgr_1.log");
        // (?s) lets .* cross lines, so the loop waits until both messages are in the log, with the
        // suspend message before the resume message.
        while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).matches("(?s).*Resource manager suspended.*Resource manager resumed.*"))
            Thread.sleep(50);

        assertEquals(0, lockTask("F", 61).get().getMajorCode());
        Future<ExecutionDescriptor> task = lockTask("F", 62);
        waiting(62);
        Future<?> all = engine.submit(() -> {
            rm.waitTillAllThreadsAreCompleted();
            return null;
        });
        Thread.sleep(500);
        // waitTillAllThreadsAreCompleted blocks while job 62 waits, and killing that job lets both
        // futures end.
        assertFalse(all.isDone());
        rm.killJob(62);
        task.get();
        all.get();
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void checkDBConnection() throws Exception
    {
        // Runs last by its order, because stopping the database here would break any test after
        // it. Once the database is stopped, the check reports false.
        assertTrue(rm.checkDBConnection());
        db.stop();
        assertFalse(rm.checkDBConnection());
    }
}
