package com.hp.ov.activator.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the machine the program runs on.
 */
public class ActivatorUtils
{
    /**
     * @return the maximum heap of this JVM, e.g. "3968 MB"
     */
    public static String getRuntimeMaxMemory()
    {
        return (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB";
    }

    /**
     * @return the name of this host, or "localhost" when it cannot be found
     */
    public static String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException e)
        {
            return "localhost";
        }
    }
}
