package com.hp.ov.activator.util;

import java.io.Reader;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Database helpers shared by the activator's programs.
 */
public class DBUtils
{
    public static boolean isDBConnectionFailure(SQLException ex)
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public static boolean isUniqueConstraintViolation(SQLException ex)
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public static boolean isCheckConstraintViolation(SQLException ex)
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public static boolean isIntegrityConstraintViolation(SQLException ex)
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public static boolean isTableOrViewDoesNotExistsViolation(SQLException ex)
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public static Object getObjectFromBlob(Blob columnBlob) throws SQLException
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public static String getStringFromLong(Reader longVarCharCol) throws SQLException
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }

    public static void setObjectStream(int index, PreparedStatement statement, Object obj) throws SQLException
    {
        throw new UnsupportedOperationException("issue 7: database helpers");
    }
}
