/*
 * Sample PAR, standing in for a user's plug-in: the connection factory of a pool of JDBC
 * connections. A provider's parameters are the JDBC URL, e.g.
 * jdbc:h2:tcp://localhost:1521/ovsa;MODE=Oracle;USER=ovsausr;PASSWORD=PASSWORD
 * It is the PAR's default factory (META-INF/services/com.hp.ov.activator.resmgr.pooling.ConnectionFactory).
 */
package demo;

import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.resmgr.pooling.ConnectionFactory;

import java.sql.DriverManager;

public class JdbcConnectionFactory implements ConnectionFactory
{
    /**
     * A pooled JDBC connection; a borrower reaches it by unwrap(JdbcConnection.class).
     */
    public static class JdbcConnection implements Connection
    {
        private final java.sql.Connection connection;

        public JdbcConnection(java.sql.Connection connection)
        {
            this.connection = connection;
        }

        public java.sql.Connection getConnection()
        {
            return connection;
        }
    }

    private String url;

    /**
     * Fails when no JDBC driver takes the URL.
     */
    @Override
    public void init(PARContext context, String parameters) throws Exception
    {
        DriverManager.getDriver(parameters);
        url = parameters;
    }

    @Override
    public Connection create() throws Exception
    {
        return new JdbcConnection(DriverManager.getConnection(url));
    }

    @Override
    public boolean verify(Connection connection) throws Exception
    {
        return ((JdbcConnection) connection).getConnection().isValid(5);
    }

    @Override
    public void destroy(Connection connection, boolean forced) throws Exception
    {
        ((JdbcConnection) connection).getConnection().close();
    }
}
