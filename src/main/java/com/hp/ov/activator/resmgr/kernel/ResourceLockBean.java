package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

//
// The serializable class ResourceLockBean represents a record in the RESOURCE_LOCKS table.
//

public class ResourceLockBean implements Serializable {
	/**
	 * Fields mirror the RESOURCE_LOCKS columns: lockArgs maps to LOCK_PARAMS and threadName to
	 * THREAD_ID.
	 */
	private int lockId;
	private String lockArgs;
	private String hostName;
	private String ipAddress;
	private String threadName;
	private int priority;
	private int lockStatus;
	private String xidStr;
	private int jobId;
	private String notificationOwner;

	/**
	 * These values are copied into the SQL strings below when the class is initialised, so
	 * assigning new values later changes these fields but not the queries.
	 */
	public static int WAITING = 0;
	public static int LOCK_ACQUIRED = 1;

	// Oracle table and fields
	private static final String GENERIC_LOCK_TABLE_NAME = "GENERIC_LOCK";
	private static final String LOCK_TABLE_NAME = "RESOURCE_LOCKS";
	private static final String CLUSTER_TABLE = "CLUSTERNODELIST";
	private static final String LOCK_NAME = "LOCK_NAME";
	/**
	 * This is the LOCK_NAME value of the GENERIC_LOCK row that every locking method selects FOR
	 * UPDATE, so those methods run one at a time across all nodes that share the table.
	 */
	private static final String LOCK_FIELD_KEY = "RM_ACTIVATION_LOCK";
	private static final String LOCK_ID = "LOCK_ID";
	private static final String JOB_ID = "JOB_ID";
	private static final String LOCK_PARAMS = "LOCK_PARAMS";
	private static final String PRIORITY = "PRIORITY";
	private static final String LOCK_STATUS = "LOCK_STATUS";
	private static final String HOST_NAME = "HOST_NAME";
	private static final String IP_ADDRESS = "IP_ADDRESS";
	private static final String THREAD_ID = "THREAD_ID";
	private static final String XIDSTR = "XIDSTR";
	private static final String NOTIFICATION_OWNER = "NOTIFICATION_OWNER";

	// contains the sequence name
	private static final String SEQ_NAME = "RESOURCE_LOCKS_SEQ";

	// locks the generic locks record
	private static final String genLockQuery = "SELECT" + " * FROM "
            + GENERIC_LOCK_TABLE_NAME + " WHERE " + LOCK_NAME + " = '"
            + LOCK_FIELD_KEY + "' FOR UPDATE";

	// gets the count of number of locks in resource lock table that have a
	// comman parameter and are in lock_acquired state
	private static final String lockQuery = "SELECT COUNT(*) FROM " + LOCK_TABLE_NAME + " WHERE " + LOCK_PARAMS +
                                            " = '?' AND " + LOCK_STATUS + " = " + LOCK_ACQUIRED;

    // inserts a lock record into the resource lock table
    private static final String insertLock = "INSERT into " + LOCK_TABLE_NAME + " (" + LOCK_ID + ","
                                             + JOB_ID + "," + LOCK_PARAMS + "," + PRIORITY + ","
                                             + LOCK_STATUS + "," + HOST_NAME + "," + IP_ADDRESS + ","
                                             + THREAD_ID + "," + XIDSTR + "," + NOTIFICATION_OWNER +
                                             ") VALUES (" + SEQ_NAME + ".NEXTVAL,?,?,?,?,?,?,?,?,?)";

    // updates a lock record in the resource lock table
    private static final String updateLock = "UPDATE " + LOCK_TABLE_NAME + " SET " + LOCK_STATUS + " = ?, " +
                                             NOTIFICATION_OWNER + " = ? WHERE " + LOCK_PARAMS + " = ? AND " + THREAD_ID + " = ?";

    // deletes a lock record in the resource lock table
    private static final String deleteLock = "DELETE FROM " + LOCK_TABLE_NAME + " WHERE " + LOCK_ID + " = ?";

    // deletes all locks given by a particular host where lock status is WAITING
    private static final String deleteLocks = "DELETE FROM " + LOCK_TABLE_NAME + " WHERE " + HOST_NAME + " = ? AND " + LOCK_STATUS +
                                              " = " + WAITING;

    // deletes all locks given by a particular host regardless of lock status
    private static final String deleteLocksPerHost = "DELETE FROM " + LOCK_TABLE_NAME + " WHERE " + HOST_NAME + " = ? ";

    // updates the thread name of a lock in the resource locks table
    private static final String updateThreadName = "UPDATE " + LOCK_TABLE_NAME + " SET " + THREAD_ID + " = ? WHERE " + HOST_NAME +
                                                   " = ? AND " + THREAD_ID + " = ?";

    // gets all locks given by a particular host with a given lock status
    private static final String locksPerHost = "SELECT " + LOCK_ID + ", " + JOB_ID + ", " + LOCK_PARAMS + ", " + PRIORITY + ", " +
                                               LOCK_STATUS + ", " + HOST_NAME + ", " + IP_ADDRESS + ", " + THREAD_ID + ", " +
                                               XIDSTR + ", " + NOTIFICATION_OWNER + " FROM " + LOCK_TABLE_NAME + " WHERE " +
                                               LOCK_STATUS + " = ? AND " + HOST_NAME + " = ?";

	// gets all eligible locks with a common stream name (LOCK_PARAMS) and lock
	// status = WAITING
	private static final String eligibleLock = "SELECT A."+LOCK_ID+", A."+JOB_ID+", A."+LOCK_PARAMS+", A."+PRIORITY+", A."+LOCK_STATUS
                                               +", A."+HOST_NAME+
                                               ", A."+IP_ADDRESS+", A."+THREAD_ID+", A."+XIDSTR+", A."+NOTIFICATION_OWNER+
                                               " FROM "+LOCK_TABLE_NAME+" A, "+CLUSTER_TABLE+" B WHERE A."+LOCK_PARAMS+
                                               " = '?' AND A."+LOCK_STATUS+" = "+WAITING+" AND A."+NOTIFICATION_OWNER+" IS NULL AND A."+HOST_NAME+
                                               " = B.HOSTNAME AND B.ONLINESTATE = 1 AND B.SUSPENDSTATE = 0 ";

	// Orders the query output by priority and lock_id
	private static final String orderByClause = " ORDER BY A." + PRIORITY
            + " DESC , A." + LOCK_ID + " ASC";

	// Gets all waiting locks in the resource lock table ordered by priority
	// and lock_id
	private static final String allLocks = "SELECT " + LOCK_ID + ", " + JOB_ID + ", " + LOCK_PARAMS + ", " + PRIORITY + ", " +
                                           LOCK_STATUS + ", " + HOST_NAME + ", " + IP_ADDRESS + ", " + THREAD_ID + ", " + XIDSTR + ", " +
                                           NOTIFICATION_OWNER + " FROM " + LOCK_TABLE_NAME + " WHERE " + LOCK_STATUS + " = " + WAITING +
                                           " ORDER BY " + PRIORITY + " DESC , " + LOCK_ID + " ASC";

	// updates the priority of the locks of a job
	private static final String updatePriority = "UPDATE " + LOCK_TABLE_NAME + " SET " + PRIORITY + " = ? WHERE " + JOB_ID + " = ?";

	// gives the lock count of a specified deployment stream
	private static final String lockCount = "SELECT COUNT(*) FROM " + LOCK_TABLE_NAME + " WHERE " + LOCK_PARAMS +
                                            " = '?' AND " + LOCK_STATUS + " = " + WAITING + " AND " + NOTIFICATION_OWNER + " IS NULL";

	// Updates the notification owner field of a lock in the resource locks table
	private static final String updateNotificationOwner = "UPDATE " + LOCK_TABLE_NAME + " SET " + NOTIFICATION_OWNER + " = ? " +
                                                          " WHERE " + LOCK_ID + " = ?";

	// Gets the nextval of the sequence
	private static final String getSeq = "SELECT " + SEQ_NAME + ".nextVal FROM DUAL";

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getLockArgs() {
		return lockArgs;
	}

	public void setLockArgs(String lockArgs) {
		this.lockArgs = lockArgs;
	}

	public int getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public String getXidStr() {
		return xidStr;
	}

	public void setXidStr(String xidStr) {
		this.xidStr = xidStr;
	}

	public int getJobId() {
		return jobId;
	}

	public String getJobIdStr() {
		return String.valueOf(jobId);
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public int getLockId() {
		return lockId;
	}

	public void setLockId(int lockId) {
		this.lockId = lockId;
	}

	/**
	 * Sets the IP address of the node which acquired the lock.
     */
	public void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Returns the IP address of the node which acquired the lock.
	 */
	public String getIPAddress() {
		return ipAddress;
	}

	public void setNotificationOwner(String notifOwner) {
		notificationOwner = notifOwner;
	}

	public String getNotificationOwner() {
		return notificationOwner;
	}

	// escapes a value for use inside a quoted SQL literal and as a regex replacement
	private static String sqlLiteral(String value) {
		// The '?' in the quoted query strings is plain text replaced with replaceFirst, not a JDBC
		// parameter. Quotes are doubled so the value stays inside the SQL literal, and
		// quoteReplacement keeps '$' and '\' from being read as group references. For example,
		// a'b$1 is written into the query as a''b$1. A null value throws NullPointerException.
		return Matcher.quoteReplacement(value.replace("'", "''"));
	}

	/**
	 * Checks whether another lock can be acquired for the deployment stream,
	 * i.e. whether fewer than the given number of locks are currently acquired.
	 *
	 * @param	con	        Database connection to get the locks.
	 * @param   lockParams  Contains the deployment stream ID.
	 * @param   limit       Max number of parallel activations.
	 *
	 * @return  Returns TRUE if the lock can be acquired, otherwise FALSE.
	 */
	public static boolean checkLock(Connection con, String lockParams, int limit) throws SQLException, RMConnectivityException {
		Statement stmt = null;
		ResultSet rs = null;
		boolean lockAcquired;
		try {
			stmt = con.createStatement();
			// locking the lock record for generic locks
            // The row lock on the generic lock record lasts until the connection's transaction
            // commits or rolls back, not until this statement closes. The count and the caller's
            // following insert or update are serialised only if they run in that same transaction.
            rs = stmt.executeQuery(genLockQuery);
			// The first '?' in lockQuery is the one inside quotes, so the stream ID becomes a
			// string literal.
			String query = lockQuery.replaceFirst("\\?", sqlLiteral(lockParams));
            // Running a new query on the same Statement closes the previous result set. The row
            // lock stays held.
            rs = stmt.executeQuery(query);
			if (rs.next()) {
				// With limit 1, a count of 0 allows the lock and a count of 1 refuses it. A limit
				// of 0 or less always refuses.
				if (rs.getInt(1) < limit)
					lockAcquired = true;
				else
					lockAcquired = false;
			} else
				lockAcquired = true;
		} catch (SQLException e) {
            // Only connection failures become RMConnectivityException, here with the message kept.
            // Every other SQLException is rethrown unchanged.
            if (DBUtils.isDBConnectionFailure(e)) {
                throw new RMConnectivityException(e.getMessage());
			}
			throw e;
        }finally {
			// An exception thrown from this finally block replaces any exception already leaving
			// the try block.
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle) {
                if (DBUtils.isDBConnectionFailure(sqle)) {
                    throw new RMConnectivityException(sqle.getMessage());
				}
				throw sqle;
            }
		}
		return lockAcquired;
	}

    /**
     * Gets next lock for the deployment stream with given id whose current status is WAITING and
     * whose priority is highest and with lowest lock id.
     *
     * @param   con             Connection to use to get the lock.
     * @param   lockParams      Deployment stream ID.
     * @param   jobIds          Job ID's to exclude.
     * @param   excludedJobIds  Further job ID's to exclude, may be null.
     * @return                  Next lock to be granted, or null if there is none.
     */
    public static ResourceLockBean getNextCandidate(Connection con, String lockParams, Vector<Long> jobIds, Vector<Long> excludedJobIds)
                throws SQLException, RMConnectivityException {
        Statement stmt = null;
        ResultSet rs = null;
        ResourceLockBean lockItem = null;

        try {
            stmt = con.createStatement();

            // Locking the generic locks record
            // This takes the same generic row lock as checkLock, so choosing a candidate is
            // serialised with the lock count check.
            rs = stmt.executeQuery(genLockQuery);

            // Runs the query to get the first row, ordered either by priority or lock id
            String jobs = " AND A.JOB_ID NOT IN (";
            // Eligible rows are WAITING, have no notification owner, and belong to a host listed
            // in CLUSTERNODELIST as online and not suspended.
            String query = eligibleLock.replaceFirst("\\?", sqlLiteral(lockParams));

            // Append job IDs in clause
            for (int i = 0; i <  jobIds.size(); i++) {
                // jobIds must not be null, because its size is read unconditionally. Each ID is
                // followed by a comma, and the last comma is removed below.
                jobs += jobIds.get(i) + ",";
            }

            // excludedJobIds may be null, and it is then ignored.
            if (excludedJobIds != null) {
                for (int i = 0; i <  excludedJobIds.size(); i++) {
                        jobs += excludedJobIds.get(i) + ",";
                }
            }

            // The NOT IN clause is added only when at least one ID was collected, because an empty
            // "IN ()" is invalid SQL. For example, jobIds [3, 7] and excludedJobIds [9] give " AND
            // A.JOB_ID NOT IN (3,7,9)". Duplicate IDs are harmless.
            if (jobIds.size() != 0 || (excludedJobIds != null && excludedJobIds.size() != 0)) {
                jobs = jobs.substring(0,jobs.length() - 1) + ")";
                // The ORDER BY must come after the extra condition, because the condition is
                // appended to the WHERE clause.
                query = query + jobs + orderByClause;
            } else
                query = query + orderByClause;

            rs = stmt.executeQuery(query);

            // Only the first row is read: highest PRIORITY, and on a tie the lowest LOCK_ID. With
            // no rows, null is returned.
            if (rs.next()) {
                lockItem = new ResourceLockBean();
                lockItem.setLockId(rs.getInt(LOCK_ID));
                lockItem.setJobId(rs.getInt(JOB_ID));
                lockItem.setHostName(rs.getString(HOST_NAME));
                lockItem.setIPAddress(rs.getString(IP_ADDRESS));
                lockItem.setLockArgs(rs.getString(LOCK_PARAMS));
                lockItem.setLockStatus(rs.getInt(LOCK_STATUS));
                lockItem.setPriority(rs.getInt(PRIORITY));
                lockItem.setThreadName(rs.getString(THREAD_ID));
                lockItem.setXidStr(rs.getString(XIDSTR));
                lockItem.setNotificationOwner(rs.getString(NOTIFICATION_OWNER));
            }
        } catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (rs != null)
                   rs.close();
            } catch (SQLException e) {
                throw e;
            }
        }
        return lockItem;
    }

	/**
	 * Checks whether any job is waiting for a lock for the deployment stream specified by the lock parameters.
	 *
	 * @param   con         Connection to use to get the lock.
	 * @param   lockParams  Deployment stream ID.
	 * @param   jobIds      Job ID's to exclude.
	 *
	 * @return  True if any thread is waiting for the deployment stream. False if not.
	 */
	public static boolean threadsWaitingForLock(Connection con, String lockParams, Vector<Long> jobIds)
          throws SQLException, RMConnectivityException
    {
		Statement stmt = null;
		ResultSet rs = null;
		boolean fReturn = false;
		String jobs = "";
		try {
			// jobIds must not be null. An empty vector means no jobs are excluded.
			if (jobIds.size() != 0) {
				jobs = " AND JOB_ID NOT IN (";
				for (int i = 0; i < jobIds.size(); i++) {
					jobs += jobIds.get(i) + ",";
				}
				// The trailing comma is cut, so IDs [4, 5] give " AND JOB_ID NOT IN (4,5)". There
				// is no table alias because lockCount selects from a single table.
				jobs = jobs.substring(0, jobs.length() - 1) + ")";
			}
			String queryStr = lockCount.replaceFirst("\\?", sqlLiteral(lockParams));
			if (!jobs.equals(""))
				queryStr = queryStr + jobs;
			// This count does not take the generic row lock, so it can change as soon as it has
			// been read.
			stmt = con.createStatement();
			rs = stmt.executeQuery(queryStr);
			if (rs.next()) {
				int count = rs.getInt(1);
				// COUNT(*) always returns one row. The result is true when at least one WAITING
				// lock without a notification owner remains after the exclusions.
				if (count > 0)
                    fReturn = true;
			}
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (stmt != null)
					stmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
	return fReturn;
	}

    /**
     * Gets all eligible candidates for the given deployment stream id.
     */
    public static List<ResourceLockBean> getAllEligibleCandidates(Connection con, String lockParams)
                    throws SQLException, RMConnectivityException {
            Statement stmt = null;
            ResultSet rs = null;
            List<ResourceLockBean> resList = null;
            try {
                    stmt = con.createStatement();
                    // locking the lock record for generic locks
                    // The generic row lock is held until the caller's transaction ends.
                    rs = stmt.executeQuery(genLockQuery);
                    // runs the query
                    String query = eligibleLock.replaceFirst("\\?", sqlLiteral(lockParams));
                    // Unlike getNextCandidate, no ORDER BY is appended, so the database does not
                    // guarantee the order of the rows.
                    rs = stmt.executeQuery(query);
                    // When the query succeeds, the result is an empty list rather than null if
                    // nothing matches.
                    resList = new LinkedList<>();
                    while (rs.next()) {
                            ResourceLockBean bean = new ResourceLockBean();
                            bean.setLockId(rs.getInt(LOCK_ID));
                            bean.setJobId(rs.getInt(JOB_ID));
                            bean.setHostName(rs.getString(HOST_NAME));
                            bean.setIPAddress(rs.getString(IP_ADDRESS));
                            bean.setLockArgs(rs.getString(LOCK_PARAMS));
                            bean.setLockStatus(rs.getInt(LOCK_STATUS));
                            bean.setPriority(rs.getInt(PRIORITY));
                            bean.setThreadName(rs.getString(THREAD_ID));
                            bean.setXidStr(rs.getString(XIDSTR));
                            bean.setNotificationOwner(rs.getString(NOTIFICATION_OWNER));
                            resList.add(bean);
                    }
            } catch (SQLException e) {
                    if (DBUtils.isDBConnectionFailure(e)) {
                            throw new RMConnectivityException();
                    }
                    throw e;
            } finally {
                    try {
                            if (stmt != null)
                                    stmt.close();
                            if (rs != null)
                                    rs.close();
                    } catch (SQLException e) {
                            throw e;
                    }
            }
            return resList;
    }

	/**
	 * Gets all acquired locks for a specified host.
	 *
	 * @param	con         Connection.
	 * @param   hostName    Name of the host for which to get locks.
	 */
	public static List<ResourceLockBean> getLocksPerHost(Connection con, String hostName)
          throws SQLException, RMConnectivityException
    {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<ResourceLockBean> resList = null;
		try {
			pstmt = con.prepareStatement(locksPerHost);

            // Only locks with status LOCK_ACQUIRED are returned. The result is an empty list if
            // the host holds none.
            pstmt.setInt(1, LOCK_ACQUIRED);
			pstmt.setString(2, hostName);
			rs = pstmt.executeQuery();

			resList = new LinkedList<>();
			while (rs.next()) {
				ResourceLockBean bean = new ResourceLockBean();
				bean.setLockId(rs.getInt(LOCK_ID));
				bean.setJobId(rs.getInt(JOB_ID));
				bean.setHostName(rs.getString(HOST_NAME));
				bean.setIPAddress(rs.getString(IP_ADDRESS));
				bean.setLockArgs(rs.getString(LOCK_PARAMS));
				bean.setLockStatus(rs.getInt(LOCK_STATUS));
				bean.setPriority(rs.getInt(PRIORITY));
				bean.setThreadName(rs.getString(THREAD_ID));
				bean.setXidStr(rs.getString(XIDSTR));
				bean.setNotificationOwner(rs.getString(NOTIFICATION_OWNER));
				resList.add(bean);
			}
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (pstmt != null)
					pstmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
	return resList;
	}

	/**
	 * Gets all waiting locks grouped by the common parameter.
	 *
	 * @param	con	Database connection to get the locks.
	 *
	 * @return  Map of lock parameters to their locks, or null if there are none.
	 */
	public static HashMap<String, LinkedList<ResourceLockBean>> getAllLocks(
			Connection con)
                throws SQLException, RMConnectivityException
    {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// This stays null when there are no WAITING locks, so callers get null rather than an
		// empty map.
		HashMap<String, LinkedList<ResourceLockBean>> mapReturns = null;
		try {

			pstmt = con.prepareStatement(allLocks);
			rs = pstmt.executeQuery();

			LinkedList<ResourceLockBean> list = null;
			String lockParams;
			// Rows arrive ordered by PRIORITY descending, then LOCK_ID ascending. Because each
			// bean is appended, every per-stream list keeps that order.
			while (rs.next()) {
				lockParams = rs.getString(LOCK_PARAMS);
				ResourceLockBean bean = new ResourceLockBean();
				bean.setLockId(rs.getInt(LOCK_ID));
				bean.setJobId(rs.getInt(JOB_ID));
				bean.setHostName(rs.getString(HOST_NAME));
				bean.setIPAddress(rs.getString(IP_ADDRESS));
				bean.setLockArgs(rs.getString(LOCK_PARAMS));
				bean.setLockStatus(rs.getInt(LOCK_STATUS));
				bean.setPriority(rs.getInt(PRIORITY));
				bean.setThreadName(rs.getString(THREAD_ID));
				bean.setXidStr(rs.getString(XIDSTR));
				bean.setNotificationOwner(rs.getString(NOTIFICATION_OWNER));
				// The first row creates the map. Each later row joins the list for its LOCK_PARAMS
				// value or starts a new one.
				if (mapReturns == null) {
					mapReturns = new HashMap<>();
					list = new LinkedList<>();
					list.add(bean);
					mapReturns.put(lockParams, list);
				} else {
					if (mapReturns.containsKey(lockParams)) {
						list = mapReturns.get(lockParams);
						list.add(bean);
					} else {
						list = new LinkedList<>();
						list.add(bean);
						mapReturns.put(lockParams, list);
					}
				}
			}
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (pstmt != null)
					pstmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
	return mapReturns;
	}

	/**
	 * Adds a resource lock record in the resource lock table.
	 *
	 * @param   con Connection to use to add the lock.
	 */
	public void insertLock(Connection con) throws SQLException, RMConnectivityException
    {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// the lock id comes from the sequence and is read back as generated key
			pstmt = con.prepareStatement(insertLock, new int[] { 1 });
			// Parameter indexes are one lower than the column positions in insertLock, because
			// LOCK_ID is filled from RESOURCE_LOCKS_SEQ.NEXTVAL and has no placeholder.
			pstmt.setInt(1, jobId);

			pstmt.setString(2, lockArgs);
			pstmt.setInt(3, priority);
			pstmt.setInt(4, lockStatus);
			pstmt.setString(5, hostName);
			pstmt.setString(6, ipAddress);
			pstmt.setString(7, threadName);
			pstmt.setString(8, xidStr);

            // A null owner is bound as SQL NULL, which keeps the new row visible to eligibleLock
            // and lockCount, both of which require NOTIFICATION_OWNER IS NULL.
            if (notificationOwner == null)
            	pstmt.setNull(9, Types.VARCHAR);
            else
            	pstmt.setString(9, notificationOwner);

            pstmt.executeUpdate();

			rs = pstmt.getGeneratedKeys();
			// If the driver returns no generated key, lockId keeps whatever value it had before,
			// so deleteLock and updateNotificationOwner would then use that value.
			if (rs.next()) {
                lockId = rs.getInt(1);
            }
    	} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (pstmt != null)
					pstmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
	}

	/**
	 * Updates a resource lock record in the resource lock table.
	 *
	 * @param   con Connection to use to update the lock.
	 *
	 * @return  True if a lock record was updated. False if not.
	 */
	public boolean updateLock(Connection con) throws SQLException, RMConnectivityException
    {
		PreparedStatement pstmt = null;
		boolean fRet = false;
		try {
			// Rows are matched by LOCK_PARAMS and THREAD_ID, not by LOCK_ID, so every lock of this
			// thread on this stream is updated.
			pstmt = con.prepareStatement(updateLock);
			pstmt.setInt(1, lockStatus);

            // A null notificationOwner clears the column, which makes the lock eligible again if
            // it is WAITING.
            if (notificationOwner != null)
            	pstmt.setString(2, notificationOwner);
            else
            	pstmt.setNull(2, Types.VARCHAR);

			pstmt.setString(3, lockArgs);
			pstmt.setString(4, threadName);

			int rowcount = pstmt.executeUpdate();
			// The result is true when one or more rows changed, and false when no row matched.
			if (rowcount == 0)
				fRet = false;
			else
				fRet = true;
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
		return fRet;
	}

	/**
	 * Deletes a specific lock from the resource locks table.
	 *
	 * @param   con     Connection to use to delete the lock.
	 * @param   lockId  Lock ID of the lock to delete.
	 *
	 * @return          True if lock is deleted, false if not.
	 */
	public static boolean deleteLock(Connection con, int lockId)
          throws SQLException, RMConnectivityException
    {
		PreparedStatement pstmt = null;
		boolean fRet = false;
		try {
			// Only the row with this LOCK_ID is removed. Rows for the same job or stream stay.
			pstmt = con.prepareStatement(deleteLock);
			pstmt.setInt(1, lockId);
			int rowcount = pstmt.executeUpdate();
			if (rowcount == 0)
				fRet = false;
			else
				fRet = true;
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
		return fRet;
	}

	/**
	 * Removes all waiting locks in the lock table belonging to a particular host.
	 *
	 * @param   con_        Connection to use to delete the locks.
	 * @param   hostName    Name of the host for which to delete locks.
	 *
	 * @return              Number of deleted locks.
	 */
	public static int deleteResourcesWaitingForLocks(Connection con_,
                              String hostName) throws SQLException, RMConnectivityException {
		PreparedStatement pstmt = null;
		int nRowsAffected = 0;

		try {
			// Only WAITING rows of the host are removed. Acquired locks stay and can be read with
			// getLocksPerHost.
			pstmt = con_.prepareStatement(deleteLocks);
			pstmt.setString(1, hostName);

			nRowsAffected = pstmt.executeUpdate();
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
		return nRowsAffected;
	}

	/**
	 * Deletes all locks given by a particular host regardless of status.
	 *
	 * @param   con         Connection to use to delete the locks.
	 * @param   hostName    Name of the host for which to delete locks.
	 */
	public static boolean deleteLocksPerHost(Connection con, String hostName)
          throws SQLException, RMConnectivityException
    {
		PreparedStatement pstmt = null;
		boolean fRet = false;

		try {
			// Acquired locks are removed as well as waiting ones. The result is false only when
			// the host had no rows.
			pstmt = con.prepareStatement(deleteLocksPerHost);
			pstmt.setString(1, hostName);

			int rowcount = pstmt.executeUpdate();
			if (rowcount == 0)
				fRet = false;
			else
				fRet = true;
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
		return fRet;
	}

	/**
	 * Updates the thread name for all locks belonging to given host and given old thread name with the given new thread name.
	 *
	 * @param   con_        Connection to use.
     * @param   hostName    Name of the host for which to update thread name for locks.
	 * @param   oldName     Name of the thread whose name is to be changed.
	 * @param   newName     New name for the thread.
	 */
	public static void updateThreadName(Connection con_, String hostName,
                                        String oldName, String newName)
                throws SQLException, RMConnectivityException
    {
		PreparedStatement pstmt = null;

		try {
			pstmt = con_.prepareStatement(updateThreadName);
			pstmt.setString(1, newName);
			pstmt.setString(2, hostName);
            pstmt.setString(3, oldName);

			// The number of updated rows is discarded, so no matching row and many matching rows
			// look the same to the caller.
			pstmt.executeUpdate();
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
	}

	/**
	 * Updates priority of a resource with common job ID
    */
	public boolean updatePriority(Connection con, int priority)
          throws SQLException, RMConnectivityException
    {
		PreparedStatement pstmt = null;
		boolean fRet = false;
		try {
			// Every lock with this bean's JOB_ID gets the new priority. The parameter shadows the
			// field, and the bean's own priority field is not changed.
			pstmt = con.prepareStatement(updatePriority);
			pstmt.setInt(1, priority);
			pstmt.setInt(2, jobId);
			int rowcount = pstmt.executeUpdate();
			if (rowcount == 0)
				fRet = false;
			else
				fRet = true;
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
        } finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
		return fRet;
	}

	/**
	 * Updates the notification owner field of a lock in the resource
	 * locks table with the notification manager host name.
	 */
	public void updateNotificationOwner(Connection con, boolean toNull)
          throws SQLException, RMConnectivityException
    {
		PreparedStatement pstmt = null;
		try {
			pstmt = con.prepareStatement(updateNotificationOwner);

			// Passing true clears the owner. Passing false stores this node's host name, which
			// hides the lock from eligibleLock and lockCount.
			if (toNull) {
				pstmt.setNull(1, Types.VARCHAR);
			} else {
				pstmt.setString(1, ResMgrUtils.getHostName());
			}

            // The row is found by LOCK_ID, so lockId must already be set, for example by
            // insertLock or by one of the query methods.
            pstmt.setInt(2, getLockId());

			pstmt.executeUpdate();
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException();
            }
            throw e;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
                throw e;
            }
    	}
	}

	public static void rowLock(Connection con) throws SQLException, RMConnectivityException {
		Statement stmt = null;
		ResultSet rs = null;
		try {
      stmt = con.createStatement();
			// locking the generic locks record
      // Only the generic row lock is taken. Closing the result set and statement below does not
      // release it; commit or rollback does.
      rs = stmt.executeQuery(genLockQuery);
		} catch (SQLException e) {
            if (DBUtils.isDBConnectionFailure(e)) {
            	throw new RMConnectivityException(e.getMessage());
            }
            throw e;
        }finally{
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
                if (DBUtils.isDBConnectionFailure(e)) {
                	throw new RMConnectivityException(e.getMessage());
                }
                throw e;
            }
    	}
	}

	@Override
	public String toString() {
		// Only job, thread, stream, priority, address and host are printed. Lock ID, status, XID
		// and notification owner are left out.
		StringBuffer buffer = new StringBuffer();
		buffer.append("JOB_ID = " + jobId + "\n");
		buffer.append("THREAD_ID = " + threadName + "\n");
		buffer.append("LOCK_PARAMS = " + lockArgs + "\n");
		buffer.append("PRIORITY = " + priority + "\n");
		buffer.append("IP_ADDRESS = " + ipAddress + "\n");
		buffer.append("HOST_NAME = " + hostName + "\n");
		return buffer.toString();
	}

	// ----------------------Main for testing the functionality---------------------------
	public static void main(String argv[]) {
		Connection con = null;
		ResourceLockBean bean1 = null;
		ResourceLockBean bean2 = null;
		ResourceLockBean bean3 = null;
		ArrayList <String>hostList = new ArrayList<>();
		hostList.add("Test1");
		hostList.add("Test2");
		hostList.add("Test3");
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			con = DriverManager.getConnection(
                "jdbc:oracle:thin:@localhost:1521:ovsa", "ovsausr", "PASSWORD");
            // the steps below commit themselves, so the row lock is held from check to commit
            con.setAutoCommit(false);
            // Stream "1" with a limit of 1: once one lock for it is acquired and committed, later
            // checks return false.
            boolean locked = checkLock(con, "1", 1);
			bean1 = new ResourceLockBean();
			bean1.setHostName(hostList.get(0));
			bean1.setJobId(100);
			bean1.setLockArgs("1");
			bean1.setPriority(5);
			bean1.setThreadName("TestThread1234");
			bean1.setXidStr("tes");
			if (locked) {
				System.out.println("lock not found");
				bean1.setLockStatus(ResourceLockBean.LOCK_ACQUIRED);
			} else {
				System.out.println("lock found");
				bean1.setLockStatus(ResourceLockBean.WAITING);
			}
			bean1.insertLock(con);
			// Each commit ends the transaction and releases the generic row lock, so the next
			// checkLock sees the committed row.
			con.commit();
			System.out
                .println("Lock inserted successfully with lock_status as "
						+ bean1.getLockStatus());
			// Creating and inserting one more bean
            locked = checkLock(con, "1", 1);
			bean2 = new ResourceLockBean();
			bean2.setHostName(hostList.get(1));
			bean2.setJobId(100);
			bean2.setLockArgs("1");
			bean2.setPriority(5);
			bean2.setThreadName("TestThread1235");
			bean2.setXidStr("tes");
			if (locked) {
				System.out.println("lock not found");
				bean2.setLockStatus(ResourceLockBean.LOCK_ACQUIRED);
			} else {
				System.out.println("lock found");
				bean2.setLockStatus(ResourceLockBean.WAITING);
			}
			bean2.insertLock(con);
			con.commit();
			System.out
                .println("Lock inserted successfully with lock_status as "
						+ bean2.getLockStatus());
			// Creating and inserting one more bean
            locked = checkLock(con, "1", 1);
			bean3 = new ResourceLockBean();
			bean3.setHostName(hostList.get(2));
			bean3.setJobId(100);
			bean3.setLockArgs("1");
			bean3.setPriority(5);
			bean3.setThreadName("TestThread1238");
			bean3.setXidStr("tes");
			if (locked) {
				System.out.println("lock not found");
				bean3.setLockStatus(ResourceLockBean.LOCK_ACQUIRED);
			} else {
				System.out.println("lock found");
				bean3.setLockStatus(ResourceLockBean.WAITING);
			}
			bean3.insertLock(con);
			con.commit();
			System.out
                .println("Lock inserted successfully with lock_status as "
						+ bean3.getLockStatus());

			System.out.println("Thread sleeping");
            long milliSec = 10000;
			Thread.sleep(milliSec);
			System.out.println("Thread woken up");
			// checking the getNextCandidate function
			Vector<Long> jobIds = new Vector<>();
            // ID 1 is excluded. The inserted beans use job 100, so they can still be chosen.
            jobIds.add(1L);
			HashMap<String, LinkedList<ResourceLockBean>> map = getAllLocks(con);
			// Only WAITING locks whose host is online and not suspended in CLUSTERNODELIST are
			// candidates. With none, null is returned.
			ResourceLockBean lockBean = getNextCandidate(con, "1", jobIds, null);
			System.out.println(lockBean.toString());
			// setting it for lock acquired purpose
            lockBean.setLockStatus(ResourceLockBean.LOCK_ACQUIRED);
			lockBean.updateLock(con);
			deleteLock(con, bean1.getLockId());
			con.commit();
			System.out.println("Lock Released and allocated");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
            try {
				if (con != null)
					con.close();
			} catch (Exception er) {
                System.out.println("Commit failed!!!! " + er.getMessage());
            }
		}
	}
}
