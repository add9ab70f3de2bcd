/*
 * Exposes the static DBUtils helpers through the instance methods of DBUtilsObjectWrapperIF. Code
 * that only holds the interface can then classify SQLExceptions, read BLOB and long-text columns,
 * write objects into statements, and get and release system database connections. Almost every
 * method passes its arguments straight through and returns the DBUtils result unchanged.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.log.DBUtilsObjectWrapperIF;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;

import java.io.Reader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DBUtilsObjectWrapper implements DBUtilsObjectWrapperIF {
  public boolean isDBConnectionFailure(SQLException ex) {
		return DBUtils.isDBConnectionFailure(ex);
  }
  
  public boolean isUniqueConstraintViolation(SQLException ex) {
		return DBUtils.isUniqueConstraintViolation(ex);
  }
  
  public boolean isCheckConstraintViolation(SQLException ex) {
  	return DBUtils.isCheckConstraintViolation(ex);
  }
  
  public boolean isIntegrityConstraintViolation(SQLException ex) {
  	return DBUtils.isIntegrityConstraintViolation(ex);
  }
  
  public boolean isTableOrViewDoesNotExistsViolation(SQLException ex) {
  	return DBUtils.isTableOrViewDoesNotExistsViolation(ex);
  }
  
  public Object getObjectFromBlob(Blob columnBlob) throws SQLException {
  	return DBUtils.getObjectFromBlob(columnBlob);
  }
  
  public String getStringFromLong(Reader longVarCharCol) throws SQLException {
  	return DBUtils.getStringFromLong(longVarCharCol);
  }
 
  public void setObjectStream(int index, PreparedStatement statement, Object obj) throws SQLException {
  	DBUtils.setObjectStream(index, statement, obj);
  }
	
  /**
   * An RMConnectivityException is printed to standard output and rethrown wrapped in a plain
   * Exception, with the original as its cause. Callers therefore only see the Exception type
   * declared by the interface. The autoCommit flag is passed through unchanged.
   */
  public Connection getSystemDBConnection(boolean autoCommit) throws Exception {
      try {
      	return DBUtils.getSystemDBConnection(autoCommit);    	
      } catch (RMConnectivityException e) {
    	  System.out.println("Inside RESMGR Wrapper object :: Connectivity exception encountered : " + e.getMessage());
    	  throw new Exception(e);
      }
  }
  
  /**
   * Forwards the connection to DBUtils for release. It is the counterpart of
   * getSystemDBConnection.
   */
  public void releaseSystemDBConnection(Connection conn) {
  	DBUtils.releaseSystemDBConnection(conn);
  }	
}
