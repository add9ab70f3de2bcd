/*
 * Starts a database and three PARs (demo-1.0 and other from the tasks10 sources, demo-1.1 from
 * tasks11), then a server whose config adds log levels for var/log and plugin, and exercises
 * execution calls over RMI. Tests share the server and the temp directory and use distinct file
 * names and job ids. log polls files because the server process writes them asynchronously.
 * Results are checked through major codes, descriptions, uploaded data, files on disk and log
 * lines.
 */
package com.hp.ov.activator.resmgr.rmi;

import static com.hp.ov.activator.resmgr.TestSupport.buildPar;
import static com.hp.ov.activator.resmgr.TestSupport.freePort;
import static com.hp.ov.activator.resmgr.TestSupport.lookup;
import static com.hp.ov.activator.resmgr.TestSupport.startDatabase;
import static com.hp.ov.activator.resmgr.TestSupport.startServer;
import static com.hp.ov.activator.resmgr.TestSupport.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.TestSupport.Child;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;

import java.io.File;
import java.nio.file.Files;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The execution calls of HPIAResourceManager on a running RMServer with test PARs: demo-1.0 and
 * demo-1.1 (versioned, a plug-in log configured for "demo"), and other.
 */
class AtomicTaskTest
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
        File var = new File(dir, "var");
        buildPar(var, "demo-1.0.jar", "tasks10");
        buildPar(var, "demo-1.1.jar", "tasks11");
        buildPar(var, "other.jar", "tasks10");
        int port = freePort();
        // Each extra fragment closes a Directory element and adds a Level of 3, one for var/log
        // and one for plugin. These are the directories where resmgr_1.log and demo_1.log are read
        // later.
        server = startServer(writeConfig(dir, database.getPort(), port, "/var/log</Directory>\n    <Level>3", "/plugin</Directory>\n    <Level>3"));
        rm = lookup(port);
    }

    @AfterAll
    static void stop() throws Exception
    {
        rm.shutdown();
        server.awaitEnd();
        database.stop();
    }

    /** Waits until the log file holds the text. */
    static String log(String file, String text) throws Exception
    {
        String log = "";
        // Up to 50 reads 100 ms apart, about 5 s. A missing file counts as empty, and the last
        // read is returned even without the text, leaving the check to the caller.
        for (int i = 0; i < 50 && !log.contains(text); i++, Thread.sleep(100))
            log = new File(dir, file).exists() ? new String(Files.readAllBytes(new File(dir, file).toPath())) : "";
        return log;
    }

    static String file(String name)
    {
        return new File(dir, name).getPath();
    }

    @Test
    void pingDoAndUndo() throws Exception
    {
        rm.ping();
        // WriteTask uploads the written path under "path", which comes back in getUploadedData.
        ActivationResult result = rm.executeDo("at.WriteTask", new String[] {file("do"), "x"});

        assertEquals(0, result.getExecutionDescriptor().getMajorCode());
        assertEquals("wrote", result.getExecutionDescriptor().getDescription());
        assertEquals(file("do"), result.getUploadedData().get("path"));
        assertEquals(0, rm.executeUndo("at.WriteTask", new String[] {file("do")}).getMajorCode());
        assertFalse(new File(file("do")).exists());
    }

    @Test
    void executeAtomicTaskCommitsOrRollsBack() throws Exception
    {
        String[] args = {file("job"), "x"};
        // The trailing strings are job id, workflow, priority, service id, order, type and state,
        // in the order the log line at the end of this test shows them.
        assertEquals(0, rm.executeAtomicTask("at.WriteTask", args, false, "42", "wf", "5", "svc", "ord", "type", "state").getExecutionDescriptor().getMajorCode());
        assertTrue(new File(file("job")).exists());

        // The second DO finds the file and returns 1. The test expects UNDO to run, deleting the
        // file and logging "deleted job", and no transaction to stay open.
        assertEquals(1, rm.executeAtomicTask("at.WriteTask", args, false, "42", "wf", "5", "svc", "ord", "type", "state").getExecutionDescriptor().getMajorCode());
        assertTrue(log("plugin/demo_1.log", "deleted job").contains("deleted job"));
        assertFalse(new File(file("job")).exists());
        assertEquals(0, rm.getOpenTransactionCount().intValue());
        assertTrue(log("var/log/resmgr_1.log", "job 42,").contains("DO at.WriteTask for job 42, workflow wf, priority 5, service id svc, order ord, type type, state state"));
    }

    @Test
    void delegateAtomicTaskRunsMarkedRedirected() throws Exception
    {
        assertEquals(0, rm.delegateAtomicTask("at.WriteTask", new String[] {file("delegated"), "x"}, false, "43", "wf", "5", "svc", "ord", "type", "state").getExecutionDescriptor().getMajorCode());
        assertTrue(log("var/log/resmgr_1.log", "(redirected)").contains("DO at.WriteTask for job 43, workflow wf, priority 5, service id svc, order ord, type type, state state (redirected)"));

        // Unlike executeDo, which returns an unknown task as a result, the delegate call is
        // expected to throw.
        assertThrows(RemoteObjectException.class, () -> rm.delegateAtomicTask("at.None", new String[0], false, "44", "wf", "5", "svc", "ord", "type", "state"));
        assertEquals(0, rm.getOpenTransactionCount().intValue());
    }

    @Test
    void harmlessMistakesComeBackAsResults() throws Exception
    {
        ActivationResult unknown = rm.executeDo("at.None", new String[0]);
        assertNotEquals(0, unknown.getExecutionDescriptor().getMajorCode());
        assertEquals("Unknown atomic task at.None.", unknown.getExecutionDescriptor().getDescription());
        // "throw" makes WriteTask throw; its message is expected in the description, and ping
        // confirms the server is still up.
        ActivationResult thrown = rm.executeDo("at.WriteTask", new String[] {file("t"), "throw"});
        assertNotEquals(0, thrown.getExecutionDescriptor().getMajorCode());
        assertTrue(thrown.getExecutionDescriptor().getDescription().contains("thrown"));
        rm.ping();
    }

    @Test
    void onlyTheHighestVersionLoadsAndPluginLogsGoToTheirOwnLog() throws Exception
    {
        // Both demo jars hold at.Version; "1.1" shows only demo-1.1 is loaded.
        assertEquals("1.1", rm.executeDo("at.Version", new String[0]).getExecutionDescriptor().getDescription());

        rm.executeDo("at.WriteTask", new String[] {file("logged"), "x"});
        rm.executeDo("at.Note", new String[] {"here"});
        assertTrue(log("plugin/demo_1.log", "wrote logged").contains("INFO"));
        // The test expects at.Note to run from the other PAR, so its line goes to resmgr_1.log
        // tagged "other".
        assertTrue(log("var/log/resmgr_1.log", "noted here").contains(" resmgr other [] noted here"));
        // The text never appears here, so this waits the full 5 s.
        assertFalse(log("var/log/resmgr_1.log", "wrote logged").contains("wrote logged"));
    }
}
