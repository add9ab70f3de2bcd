/*
 * Declares database helpers as instance methods so they can be reached through an object: tests
 * that sort an SQLException by kind, reading a Blob into an object and a character stream into a
 * String, binding an object to a statement parameter, and getting and releasing a system
 * connection.
 */
package com.hp.ov.activator.log;

import java.io.Reader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The database helpers of the resource manager, reachable through an object.
 */
public interface DBUtilsObjectWrapperIF
{
    public boolean isDBConnectionFailure(SQLException ex);

    public boolean isUniqueConstraintViolation(SQLException ex);

    public boolean isCheckConstraintViolation(SQLException ex);

    public boolean isIntegrityConstraintViolation(SQLException ex);

    public boolean isTableOrViewDoesNotExistsViolation(SQLException ex);

    public Object getObjectFromBlob(Blob columnBlob) throws SQLException;

    public String getStringFromLong(Reader longVarCharCol) throws SQLException;

    public void setObjectStream(int index, PreparedStatement statement, Object obj) throws SQLException;

    public Connection getSystemDBConnection(boolean autoCommit) throws Exception;

    public void releaseSystemDBConnection(Connection conn);
}
