/*
 * Runs RMServer as a separate process, the way it is launched in use, against one H2 database
 * started for the whole class. Each test writes a configuration into its own home directory with a
 * free port and drives the running server through the controller helper. The checks cover status,
 * a refused argument, stop, and stop_blocking, and they read the server's log file. The last test
 * shows that a missing configuration file, or a database port with nothing listening, ends the
 * start with an error message.
 */
package com.hp.ov.activator.resmgr.kernel;

import static com.hp.ov.activator.resmgr.TestSupport.controller;
import static com.hp.ov.activator.resmgr.TestSupport.freePort;
import static com.hp.ov.activator.resmgr.TestSupport.startDatabase;
import static com.hp.ov.activator.resmgr.TestSupport.startServer;
import static com.hp.ov.activator.resmgr.TestSupport.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.resmgr.TestSupport.Child;

import java.io.File;
import java.nio.file.Files;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RMServer started as its users start it, and driven with ResMgrController.
 */
class RMServerTest
{
    /**
     * Shared by all tests, since it is static. The database files and each test's home (a, b, c)
     * live side by side and are kept apart by subdirectory.
     */
    @TempDir
    static File dir;
    static Server database;

    @BeforeAll
    static void startDb() throws Exception
    {
        // Started once; every configuration written below points at this port.
        database = startDatabase(dir);
    }

    @AfterAll
    static void stopDb()
    {
        database.stop();
    }

    @Test
    void startsAnswersStatusAndStops() throws Exception
    {
        File home = new File(dir, "a");
        // The two extra arguments are a pair of date patterns. The log check further down expects
        // the file to begin with the literal quoted in the second pattern.
        File config = writeConfig(home, database.getPort(), freePort(), "yyyy-MM-dd HH:mm:ss.SSS", "'day' yyyyMMdd");
        Child server = startServer(config);

        assertTrue(controller(home, "status").output().contains("Resource Manager is running, processing 0 transaction(s)."));
        // restart is not an accepted argument, so the controller process ends with exit value 255
        // and prints which arguments it takes.
        Child wrong = controller(home, "restart");
        assertEquals(255, wrong.process.exitValue());
        assertTrue(wrong.output().contains("Must specify an argument of stop or status."));
        assertTrue(controller(home, "stop").output().contains("Shutting down the Resource Manager."));
        // After a stop request the server process ends by itself with exit value 0.
        assertEquals(0, server.awaitEnd());
        String log = new String(Files.readAllBytes(new File(home, "var/log/resmgr_1.log").toPath()));
        // A four-digit year starts with 2, so a line stamped with the second pattern begins "day
        // 2".
        assertTrue(log.startsWith("day 2"), log);
        assertTrue(log.contains("Resource manager stopped"), log);
    }

    @Test
    void stopBlockingReturnsOnceTheManagerIsGone() throws Exception
    {
        File home = new File(dir, "b");
        Child server = startServer(writeConfig(home, database.getPort(), freePort()));

        // stop_blocking returns only once the manager has gone, so the process is already dead
        // with no extra wait; a status call afterwards reports it unreachable.
        assertTrue(controller(home, "stop_blocking").output().contains("The Resource Manager is stopped."));
        assertFalse(server.process.isAlive());
        assertTrue(controller(home, "status").output().contains("Resource Manager is either not running or is unreachable."));
    }

    @Test
    void aMissingConfigurationOrDatabaseEndsTheStart() throws Exception
    {
        File home = new File(dir, "c");
        // Both children start at once and run side by side. The first names a file that does not
        // exist. The second uses a fresh free port as the database port, where nothing is
        // listening.
        Child noFile = new Child("com.hp.ov.activator.resmgr.kernel.RMServer", new File(home, "none.xml").getPath());
        Child noDatabase = new Child("com.hp.ov.activator.resmgr.kernel.RMServer", writeConfig(home, freePort(), freePort()).getPath());

        for (Child child : new Child[] {noFile, noDatabase})
        {
            child.awaitEnd();
            // The output is passed as the failure message so a failing run shows what the child
            // printed.
            assertTrue(child.output().contains("Error starting Resource Manager!"), child.output());
        }
    }
}
