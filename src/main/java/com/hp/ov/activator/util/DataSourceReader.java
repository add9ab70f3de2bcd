package com.hp.ov.activator.util;

/**
 * Reads a data source's details from the application server's datasource files.
 */
public class DataSourceReader
{
    public static DataSourceReader getDataSourceDetails(String jbossHome, String jndiName) throws Exception
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public String getDbHost()
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public String getDbPort()
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public String getDbName()
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public String getDbDriver()
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }
}
