package com.hp.ov.activator.util;

/**
 * Helpers for host names and addresses in URLs.
 */
public class InetAddressUtil
{
    /**
     * Puts an IPv6 literal in brackets, so that it can stand before ":port" in a URL; host names
     * and IPv4 addresses come back unchanged.
     */
    public static String wrapInetAddress(String host)
    {
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("["))
            return "[" + host + "]";
        return host;
    }
}
