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

    /**
     * @return the thin URL, e.g. jdbc:oracle:thin:@dbhost:1521:ORCL
     */
    public String getUrl()
    {
        return "jdbc:oracle:thin:@" + databaseHost + ":" + port + ":" + instance;
    }
}
