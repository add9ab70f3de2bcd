/*
 * Checks the file logger's level filter and file rotation in a temporary folder, and that the
 * simple-logger adapter maps its five methods to levels 0 to 4.
 */
package com.hp.ov.activator.log;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.ov.activator.resmgr.kernel.pooling.impl.ResMgrLoggerSimpleLogger;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest
{
    @TempDir
    File dir;

    private List<String> lines(String file) throws Exception
    {
        return Files.readAllLines(new File(dir, file).toPath());
    }

    @Test
    void writesOnlyEntriesUpToItsLevelAndRotatesFiles() throws Exception
    {
        Logger log = new Logger();
        log.setDirectory(dir);
        log.setModule("resmgr");
        log.setMachine(InetAddress.getLoopbackAddress());
        log.setLevel(1);
        log.setMaxEntries(2);
        log.setMaxFiles(2);
        log.start();
        // With level 1, this level-2 entry is dropped, while enqueueAll writes its level-3 entry
        // anyway.
        log.enqueue(2, 0, "Test", -1, null, "info dropped");
        log.enqueueAll(3, 0, "Test", -1, "x1", "debug forced");
        // Levels 1, 0, 1, 0 all pass, which with the forced entry makes five entries. At two
        // entries per file they fill files 1, 2 and 3, and keeping two files leaves _2 with two
        // lines and _3 with one.
        for (int i = 1; i <= 4; i++)
            log.enqueue(i % 2, 0, "Test", -1, null, "entry " + i);
        log.flush();

        String[] files = dir.list();
        Arrays.sort(files);
        assertArrayEquals(new String[] {"resmgr_2.log", "resmgr_3.log"}, files);
        assertEquals(2, lines("resmgr_2.log").size());
        assertEquals(1, lines("resmgr_3.log").size());
        // After the first 24 characters of the line, level 0 prints as ERROR, the loopback machine
        // as localhost and the null xid as [].
        assertEquals("ERROR localhost resmgr Test [] entry 4", lines("resmgr_3.log").get(0).substring(24));
    }

    @Test
    void simpleLoggerMapsItsLevels()
    {
        List<Integer> levels = new ArrayList<Integer>();
        // The anonymous subclass records only the level that each call passes on.
        ResMgrLoggerSimpleLogger simple = new ResMgrLoggerSimpleLogger(new Logger()
        {
            @Override
            public void enqueue(int level, int type, String source, int code, String xid, String message)
            {
                levels.add(level);
            }
        });
        simple.error("e");
        simple.warning("w");
        simple.info("i");
        simple.debug("d");
        simple.debug2("d2");

        assertEquals(Arrays.asList(0, 1, 2, 3, 4), levels);
    }
}
