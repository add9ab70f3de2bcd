package com.hp.ov.activator.util;

/**
 * The connection details of a data source.
 */
public class DSDetails
{
    public String databaseHost;
    public String port;
    public String instance;
    public String driver;
    public String username;
    public String password;

    public String getUrl()
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }
}
