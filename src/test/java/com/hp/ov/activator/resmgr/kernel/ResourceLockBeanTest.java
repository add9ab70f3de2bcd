/*
 * Tests ResourceLockBean's static lock queries against the H2 server in Oracle mode, reached
 * through the Oracle JDBC URL over one shared connection. CLUSTERNODELIST is seeded once with an
 * online, an offline and a suspended host. The lock helper inserts a row and returns its bean with
 * the generated id. Rows stay in the table across tests, so each test uses its own stream name to
 * keep counts apart. Only the getAllLocks test clears the table first. The last test runs the
 * class's own main on a second H2 server at a fixed port and checks what it prints.
 */
package com.hp.ov.activator.resmgr.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.resmgr.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ResourceLockBean's statements, as given, on the H2 server in Oracle mode through the Oracle
 * driver stand-in. Each test has streams of its own.
 */
class ResourceLockBeanTest
{
    @TempDir
    static File dir;
    /**
     * Shared by all tests and closed only after the last one, so locks inserted by earlier tests
     * are still present.
     */
    static Server db;
    static Connection con;

    @BeforeAll
    static void start() throws Exception
    {
        db = TestSupport.startDatabase(dir);
        // Loads the driver class so DriverManager can resolve the jdbc:oracle:thin URL below.
        Class.forName("oracle.jdbc.driver.OracleDriver");
        con = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + db.getPort() + ":ovsa", TestSupport.USER, TestSupport.PASSWORD);
        try (Statement statement = con.createStatement())
        {
            // online, offline, suspended
            statement.execute("INSERT INTO CLUSTERNODELIST VALUES ('on', 1, 0), ('off', 0, 0), ('susp', 1, 1)");
        }
    }

    @AfterAll
    static void stop() throws Exception
    {
        con.close();
        db.stop();
    }

    /**
     * Thread names are built from the job id, so a row read back by getNextCandidate can be
     * matched to the insert that made it. insertLock fills in the lock id on the bean.
     */
    static ResourceLockBean lock(String stream, int job, int priority, int status, String host) throws Exception
    {
        ResourceLockBean lock = new ResourceLockBean();
        lock.setLockArgs(stream);
        lock.setJobId(job);
        lock.setPriority(priority);
        lock.setLockStatus(status);
        lock.setHostName(host);
        lock.setThreadName("thread" + job);
        lock.insertLock(con);
        return lock;
    }

    /**
     * Job ids passed as the exclusion lists of getNextCandidate and threadsWaitingForLock.
     */
    static Vector<Long> jobs(Long... ids)
    {
        return new Vector<Long>(Arrays.asList(ids));
    }

    @Test
    void checkLockCountsTheAcquiredLocksAgainstTheLimit() throws Exception
    {
        // With no rows, 0 acquired locks fits a limit of 1 but not a limit of 0. The waiting lock
        // leaves the count at 0. The acquired lock makes it 1, which fails a limit of 1 and passes
        // a limit of 2.
        assertTrue(ResourceLockBean.checkLock(con, "limit", 1));
        assertFalse(ResourceLockBean.checkLock(con, "limit", 0));
        lock("limit", 1, 5, ResourceLockBean.WAITING, "on");
        assertTrue(ResourceLockBean.checkLock(con, "limit", 1));
        lock("limit", 2, 5, ResourceLockBean.LOCK_ACQUIRED, "on");
        assertFalse(ResourceLockBean.checkLock(con, "limit", 1));
        assertTrue(ResourceLockBean.checkLock(con, "limit", 2));
    }

    @Test
    void insertLockReadsBackTheGeneratedId() throws Exception
    {
        ResourceLockBean first = lock("ids", 1, 5, ResourceLockBean.WAITING, "on");
        ResourceLockBean second = lock("ids", 2, 5, ResourceLockBean.WAITING, "on");
        // Ids come out consecutive in insert order. deleteLock reports true when it removed a row
        // and false when the id is already gone.
        assertEquals(first.getLockId() + 1, second.getLockId());
        assertTrue(ResourceLockBean.deleteLock(con, second.getLockId()));
        assertFalse(ResourceLockBean.deleteLock(con, second.getLockId()));
    }

    @Test
    void nextCandidateByPriorityThenLockIdWithExclusions() throws Exception
    {
        lock("next", 1, 5, ResourceLockBean.WAITING, "on");
        lock("next", 2, 9, ResourceLockBean.WAITING, "on");
        ResourceLockBean third = lock("next", 3, 9, ResourceLockBean.WAITING, "on");
        lock("next", 4, 9, ResourceLockBean.LOCK_ACQUIRED, "on");
        lock("next", 5, 9, ResourceLockBean.WAITING, "off");
        lock("next", 6, 9, ResourceLockBean.WAITING, "susp");
        lock("next", 7, 9, ResourceLockBean.WAITING, "gone");
        // Only jobs 1, 2 and 3 are eligible. Job 4 already holds the lock, jobs 5 and 6 sit on the
        // offline and suspended hosts, and job 7's host is not in the list. Job 8 is excluded once
        // updateNotificationOwner is called with false.
        lock("next", 8, 9, ResourceLockBean.WAITING, "on").updateNotificationOwner(con, false);

        // The higher priority wins, 9 over 5, and a tie goes to the lower lock id, so job 2 comes
        // first. A null second list is accepted.
        assertEquals(2, ResourceLockBean.getNextCandidate(con, "next", jobs(), null).getJobId());
        ResourceLockBean next = ResourceLockBean.getNextCandidate(con, "next", jobs(2L), null);
        assertEquals(third.getLockId(), next.getLockId());
        assertEquals("thread3", next.getThreadName());
        // With jobs 2 and 3 excluded, one through each list, only job 1 at priority 5 is left.
        assertEquals(1, ResourceLockBean.getNextCandidate(con, "next", jobs(2L), jobs(3L)).getJobId());
        // All three eligible jobs are excluded, so the result is null rather than one of the
        // ineligible rows.
        assertNull(ResourceLockBean.getNextCandidate(con, "next", jobs(1L, 2L), jobs(3L)));
        // An unknown stream also gives null, not an exception.
        assertNull(ResourceLockBean.getNextCandidate(con, "none", jobs(), null));
    }

    @Test
    void threadsWaitingForLock() throws Exception
    {
        assertFalse(ResourceLockBean.threadsWaitingForLock(con, "waiting", jobs()));
        lock("waiting", 1, 5, ResourceLockBean.LOCK_ACQUIRED, "on");
        lock("waiting", 2, 5, ResourceLockBean.WAITING, "on").updateNotificationOwner(con, false);
        // Neither the acquired lock nor the waiting lock whose notification owner was updated
        // counts as a waiter.
        assertFalse(ResourceLockBean.threadsWaitingForLock(con, "waiting", jobs()));
        lock("waiting", 3, 5, ResourceLockBean.WAITING, "off");
        // Unlike getNextCandidate, this query counts a waiter on an offline host.
        assertTrue(ResourceLockBean.threadsWaitingForLock(con, "waiting", jobs()));
        // Excluding job 3 leaves no waiter again.
        assertFalse(ResourceLockBean.threadsWaitingForLock(con, "waiting", jobs(3L)));
    }

    @Test
    void getAllLocksGroupsTheWaitingLocksByStream() throws Exception
    {
        try (Statement statement = con.createStatement())
        {
            // Empties the table, other tests' rows included, so getAllLocks can be checked on an
            // empty table, where it gives null rather than an empty map.
            statement.execute("DELETE FROM RESOURCE_LOCKS");
        }
        assertNull(ResourceLockBean.getAllLocks(con));
        lock("s1", 1, 5, ResourceLockBean.WAITING, "on");
        lock("s2", 2, 5, ResourceLockBean.WAITING, "off");
        lock("s1", 3, 9, ResourceLockBean.WAITING, "on");
        lock("s1", 4, 9, ResourceLockBean.LOCK_ACQUIRED, "on");
        HashMap<String, LinkedList<ResourceLockBean>> all = ResourceLockBean.getAllLocks(con);
        assertEquals(2, all.size());
        // In s1, job 3 at priority 9 comes before job 1 at priority 5, and acquired job 4 is left
        // out.
        assertEquals(Arrays.asList(3, 1), Arrays.asList(all.get("s1").get(0).getJobId(), all.get("s1").get(1).getJobId()));
        // The lock on the offline host is still listed, so this query does not filter by host
        // state.
        assertEquals(1, all.get("s2").size());
    }

    @Test
    void aStreamNameWithAQuote() throws Exception
    {
        String stream = "it's $1";
        // An acquired lock on stream "it" must not count toward "it's $1", which is why the limit
        // check that follows still passes.
        lock("it", 1, 5, ResourceLockBean.LOCK_ACQUIRED, "on");
        assertTrue(ResourceLockBean.checkLock(con, stream, 1));
        lock(stream, 2, 5, ResourceLockBean.LOCK_ACQUIRED, "on");
        lock(stream, 3, 5, ResourceLockBean.WAITING, "on");
        assertFalse(ResourceLockBean.checkLock(con, stream, 1));
        assertTrue(ResourceLockBean.threadsWaitingForLock(con, stream, jobs()));
        ResourceLockBean next = ResourceLockBean.getNextCandidate(con, stream, jobs(), null);
        assertEquals(stream, next.getLockArgs());
        assertEquals(3, next.getJobId());
    }

    @Test
    void mainOnTheServerItNames() throws Exception
    {
        // Runs on fixed port 1521, so the test needs that port free. Its own base directory keeps
        // it apart from the shared database, and -ifNotExists lets the remote URL create the ovsa
        // database.
        Server server = Server.createTcpServer("-tcpPort", "1521", "-baseDir", new File(dir, "main").getAbsolutePath(), "-ifNotExists").start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:tcp://localhost:1521/ovsa;MODE=Oracle", TestSupport.USER, TestSupport.PASSWORD); Statement statement = h2.createStatement())
        {
            // This database is fresh, so the schema is loaded from resmgr.sql before the three
            // online hosts are inserted.
            RunScript.execute(h2, new FileReader("src/main/resources/sql/resmgr.sql"));
            statement.execute("INSERT INTO CLUSTERNODELIST VALUES ('Test1', 1, 0), ('Test2', 1, 0), ('Test3', 1, 0)");
            // Output is captured with autoflush so that everything main prints reaches the buffer.
            System.setOut(new PrintStream(printed, true));
            ResourceLockBean.main(new String[0]);
        }
        finally
        {
            // Restored in finally so later tests print normally and the port is freed even if main
            // throws.
            System.setOut(out);
            server.stop();
        }
        // (?s) lets .* span lines; the four messages must appear in this order, with Test2 as the
        // host shown.
        assertTrue(printed.toString().matches("(?s)lock not found\n.*lock found\n.*HOST_NAME = Test2\n.*Lock Released and allocated\n"), printed.toString());
    }
}
