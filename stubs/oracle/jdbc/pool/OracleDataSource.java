/*
 * Stand-in for the Oracle thin driver's data source, which talks only to an Oracle server. It
 * opens its connections through the stand-in OracleDriver, that is on an H2 server in Oracle mode.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

public class OracleDataSource
{
    private String url;

    public void setURL(String url)
    {
        this.url = url;
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        Properties info = new Properties();
        info.setProperty("user", user);
        info.setProperty("password", password);
        return new OracleDriver().connect(url, info);
    }
}
