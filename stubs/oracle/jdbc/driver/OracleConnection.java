/*
 * Stand-in for the Oracle thin driver's connection type, which talks only to an Oracle server.
 * Here the connections are H2 connections in Oracle mode (see OracleDriver).
 */
package oracle.jdbc.driver;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
    /**
     * @param timeout the longest wait, in milliseconds
     * @return 0 when the connection answers, -1 when not
     */
    public int pingDatabase(int timeout);
}
