package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.log.Logger;

/**
 * The context of one deployed PAR: its name, its class loader, its default connection factory and
 * its log, which is the plug-in logger configured under the PAR's name or else the main log.
 */
public class PARContext
{
    private final String name;
    private final ClassLoader classLoader;
    private final String defaultConnectionFactory;
    private final Logger log;

    public PARContext(String name, ClassLoader classLoader, String defaultConnectionFactory, Logger log)
    {
        this.name = name;
        this.classLoader = classLoader;
        this.defaultConnectionFactory = defaultConnectionFactory;
        this.log = log;
    }

    public String getName()
    {
        return name;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public String getDefaultConnectionFactory()
    {
        return defaultConnectionFactory;
    }

    public void logError(String message)
    {
        log.enqueue(0, 0, name, -1, null, message);
    }

    public void logWarning(String message)
    {
        log.enqueue(1, 0, name, -1, null, message);
    }

    public void logInfo(String message)
    {
        log.enqueue(2, 0, name, -1, null, message);
    }

    public void logDebug(String message)
    {
        log.enqueue(3, 0, name, -1, null, message);
    }

    public void logDebug2(String message)
    {
        log.enqueue(4, 0, name, -1, null, message);
    }
}
