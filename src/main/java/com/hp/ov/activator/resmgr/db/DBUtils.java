package com.hp.ov.activator.resmgr.db;

import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.DSDetails;
import com.hp.ov.activator.util.DataSourceReader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Extends the shared utility class and adds helpers that go through the resource manager's loaded
 * database module.
 */
public class DBUtils extends com.hp.ov.activator.util.DBUtils
{

    /**
     * Returns a connection for the system database;
     * if no database module is loaded by the service, an exception will be thrown
     *
     * @param enableAutoCommit boolean value indicating if autocommit will be enabled
     */
    public static Connection getSystemDBConnection(boolean enableAutoCommit) throws RMConnectivityException {

        // A missing database module is reported as a connectivity failure, not returned as null.
        DatabaseModule dbm = RMServer.getDBThread();
        if (dbm == null) {
           String errorMsg = MsgHandler.getString("134", "Unable to locate database module");
            RMServer.getLogger().enqueue(0, 0, "DBUtils", -1, null, errorMsg);
            throw new RMConnectivityException(errorMsg);
        }

        // A null connection from the module also becomes an exception, so callers of this method
        // never receive null.
        Connection aConnection = dbm.getConnection();
        if (aConnection == null) {
            String errorMsg = MsgHandler.getString("135", "Could not get database connection");
            RMServer.getLogger().enqueue(0, 0, "DBUtils", -1, null, errorMsg);
            throw new RMConnectivityException(errorMsg);
        }

        try {
            // Applied on every call so the caller gets the mode it asked for, whatever mode the
            // connection held before.
            aConnection.setAutoCommit(enableAutoCommit);
        } catch (SQLException e) {
            String errorMsg = MessageFormat.format(
                    MsgHandler.getString("136","Could not get database connection due to error: {0}!"),
                     new Object[]{e.getMessage()}
            );
            // the caller never gets the connection, so it goes back to the module here
            dbm.releaseConnection(aConnection);
            throw new RMConnectivityException(errorMsg, e);
        }

        return aConnection;
    }

    /**
     * Releases a connection of the system database back to the database module;
     * if no database module is loaded by the service, an error is logged
     */
    public static void releaseSystemDBConnection(Connection aConnection) {
        // A null connection is ignored. Without a module, the connection is only logged about and
        // is neither released nor closed here.
        if (aConnection != null) {
            DatabaseModule dbm = RMServer.getDBThread();
            if (dbm == null) {
                String errorMsg = MsgHandler.getString("134", "Unable to locate database module");
                RMServer.getLogger().enqueue(0, 0, "DBUtils", -1, null, errorMsg);
                return;
            }
            dbm.releaseConnection(aConnection);
        }
    }

    /**
     * Check tablespace error
     *
     * @param e the SQL exception
     * @return true if the SQL exception carries one of the checked Oracle error codes
     */
    public static boolean isTableSpaceError(SQLException e)
    {
        // Detection uses the vendor error code alone. SQLState is not examined, so codes from
        // other drivers do not match.
        int aOracleCode = e.getErrorCode();
        //Non-standarized detection mechanism - use Oracle error codes:
        return ((aOracleCode == 903 ) || (aOracleCode == 904 ) || (aOracleCode == 942 ) || (aOracleCode == 953 ));
    }

    /**
     * Opens a connection directly with the JDBC driver and URL of the given data source details
     *
     * @return connection, or null if it could not be opened
     */
    public static Connection getDBConnection(DSDetails details)
    {
        if (details != null) {
            try
            {
                // Loading the class registers the driver with DriverManager before the connection
                // is requested.
                Class.forName(details.driver);
                return DriverManager.getConnection(details.getUrl(), details.username, details.password);
            }
            catch (ClassNotFoundException cnfe)
            {
               // Failures are printed and turned into null rather than thrown, so callers must
               // check for null.
               System.out.println("Error: Database driver not found - "+ details.driver);
               return null;
            }
            catch (SQLException sqle)
            {
               System.out.println(details);
               System.out.println("Error: Could not get connection: "+sqle.getMessage());
               return null;
            }
        }

        return null;
    }


    /**
     * Returns DS Details
     *
     * @return DSDetails, or null if the data source could not be read
     */
    public static DSDetails getDataSourceDetails(String rmDsJNDIName)
    {
        // Data source files are located through the JBOSS_HOME system property. Any exception from
        // the reader yields null.
        String jbossHome = System.getProperty("JBOSS_HOME");
        DataSourceReader dsReader = null;

        try {
            dsReader = DataSourceReader.getDataSourceDetails(jbossHome, rmDsJNDIName);
        } catch (Exception e) {
            return null;
        }

        // Only host, port, instance name and driver are copied from the reader.
        DSDetails dsDetails = new DSDetails();
        dsDetails.databaseHost = dsReader.getDbHost();
        dsDetails.port = dsReader.getDbPort();
        dsDetails.instance = dsReader.getDbName();
        dsDetails.driver = dsReader.getDbDriver();

        return dsDetails;
    }



}
