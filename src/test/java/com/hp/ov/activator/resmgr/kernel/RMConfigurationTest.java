/*
 * Checks that RMConfiguration.getConfiguration turns the sample conf/resmgr.xml into the values
 * its getters report, and that it refuses a badly formed or absent setting with a precise message.
 * Each case starts from the sample and edits it as text through sample(), so the shipped file
 * stays as it is and each test sees just the change it needs.
 */
package com.hp.ov.activator.resmgr.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RMConfigurationTest
{
    @TempDir
    File dir;

    /**
     * Reads conf/resmgr.xml relative to the working directory and replaces every occurrence of
     * from with to, because String.replace does all matches. It then writes the result as
     * resmgr.xml in the temp directory. If from is absent, the copy is unchanged and the failure
     * shows up later in an assertion.
     */
    private File sample(String from, String to) throws Exception
    {
        File file = new File(dir, "resmgr.xml");
        Files.write(file.toPath(), new String(Files.readAllBytes(Paths.get("conf/resmgr.xml")), "UTF-8").replace(from, to).getBytes("UTF-8"));
        return file;
    }

    @Test
    void readsTheSampleConfiguration() throws Exception
    {
        // The sleep is edited from 1000 to 250, so the check of 250 below can only pass if that
        // value is read from this file.
        RMConfiguration config = RMConfiguration.getConfiguration(sample("<RedirectionRetrySleep>1000", "<RedirectionRetrySleep>250"));

        assertEquals(3099, config.getPort());
        assertEquals("com.hp.ov.activator.log.HPIALogger", config.getLogClassName());
        assertEquals(2, config.getLogLevel());
        assertTrue(config.isSaveOldTransactions() && config.isEnableVersioning() && !config.isEnableRemoteDeployment());
        assertEquals("ovsausr", config.getDatabaseParams().get("user"));
        assertEquals(9, config.getDatabaseParams().size());
        assertEquals(250, config.getPMConfiguration().getRedirectionRetrySleep());
        assertEquals(60000, config.getPMConfiguration().getConnProvDefaultCleanupDelay());
        // The plugin log settings are read through static methods rather than from config, so they
        // hold whatever the last configuration loaded in this JVM set.
        assertTrue(RMConfiguration.getPluginLogConfigured());
        assertEquals(3, RMConfiguration.getPluginLogger().get("demo").getDebugLevel());
    }

    @Test
    void refusesAnInvalidPoolingValueOrAMissingSetting() throws Exception
    {
        Exception invalid = assertThrows(Exception.class, () -> RMConfiguration.getConfiguration(sample("<DefaultSubPoolInitTimeout>60000", "<DefaultSubPoolInitTimeout>1 min")));
        assertEquals("Invalid Pooling/DefaultSubPoolInitTimeout value.", invalid.getMessage());
        // Replacing the whole Port element with nothing removes the setting, which must be
        // reported as missing rather than given a value.
        Exception missing = assertThrows(Exception.class, () -> RMConfiguration.getConfiguration(sample("<Port>3099</Port>", "")));
        assertEquals("The configuration lacks Port.", missing.getMessage());
    }
}
