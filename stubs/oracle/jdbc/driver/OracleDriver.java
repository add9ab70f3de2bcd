/*
 * Stand-in for the Oracle thin driver, which talks only to an Oracle server. It accepts
 * jdbc:oracle:thin:@host:port:sid and opens the H2 database sid of the H2 server at host:port in
 * Oracle mode (jdbc:h2:tcp://host:port/sid;MODE=Oracle), handing back an OracleConnection over it.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
    private static final String PREFIX = "jdbc:oracle:thin:@";

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        String[] parts = url.substring(PREFIX.length()).split(":");
        // Only host:port:sid is taken, unlike the Oracle thin driver, which also accepts forms
        // such as //host:port/service.
        if (parts.length != 3)
            throw new SQLException("Invalid URL " + url + ", expected " + PREFIX + "host:port:sid");
        Connection h2 = DriverManager.getConnection("jdbc:h2:tcp://" + parts[0] + ":" + parts[1] + "/" + parts[2] + ";MODE=Oracle", info.getProperty("user"), info.getProperty("password"));
        return wrap(h2);
    }

    static OracleConnection wrap(final Connection h2)
    {
        return (OracleConnection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {OracleConnection.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "pingDatabase":
                    try
                    {
                        // Milliseconds become whole seconds, at least 1 (2500 gives 2, 300 gives
                        // 1); only 0 or -1 come back, unlike Oracle's further codes.
                        return h2.isValid(Math.max(1, (Integer) args[0] / 1000)) ? 0 : -1;
                    }
                    catch (SQLException e)
                    {
                        return -1;
                    }
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    try
                    {
                        return method.invoke(h2, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw e.getCause();
                    }
            }
        });
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
