/*
 * Provokes real SQL errors in in-memory H2 databases in Oracle mode and checks that each error
 * classifier of the database helpers accepts its own kind and rejects the others. A second test
 * writes a serialized string array into a BLOB and a long text into a CLOB, then reads both back
 * through the helpers.
 */
package com.hp.ov.activator.resmgr.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.activator.resmgr.TestSupport;
import com.hp.ov.activator.resmgr.kernel.DBUtilsObjectWrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The base database helpers, reached through DBUtilsObjectWrapper, against real H2 errors.
 */
class DBUtilsTest
{
    private final DBUtilsObjectWrapper utils = new DBUtilsObjectWrapper();

    /**
     * Runs the statement, which must fail, and returns the SQLException it threw so that the
     * classifiers can be asked about it.
     */
    static SQLException error(Statement statement, String sql)
    {
        return assertThrows(SQLException.class, () -> statement.execute(sql));
    }

    @Test
    void errorChecksKnowRealH2Errors() throws Exception
    {
        Connection con = DriverManager.getConnection("jdbc:h2:mem:checks;MODE=Oracle");
        Statement st = con.createStatement();
        // This error is taken before any table exists, so the not-found case is also seen in a
        // database with no tables.
        SQLException inEmptyDatabase = error(st, "SELECT * FROM T");
        // One table gives all four constraint kinds: a primary key, a check that N is positive,
        // NOT NULL on N and a self reference through PARENT.
        st.execute("CREATE TABLE T (ID NUMBER(10) PRIMARY KEY, N NUMBER(10) NOT NULL CHECK (N > 0), PARENT NUMBER(10) REFERENCES T(ID))");
        st.execute("INSERT INTO T VALUES (1, 1, NULL)");
        SQLException unique = error(st, "INSERT INTO T VALUES (1, 1, NULL)");
        SQLException check = error(st, "INSERT INTO T VALUES (2, 0, NULL)");
        SQLException notNull = error(st, "INSERT INTO T VALUES (2, NULL, NULL)");
        SQLException noParent = error(st, "INSERT INTO T VALUES (2, 1, 9)");
        SQLException missing = error(st, "SELECT * FROM U");
        // The quoted lower-case name does not match table T, so this is a not-found error raised
        // while a table with a similar name exists.
        SQLException withCandidate = error(st, "SELECT * FROM \"t\"");

        assertTrue(utils.isUniqueConstraintViolation(unique));
        assertFalse(utils.isUniqueConstraintViolation(check));
        assertTrue(utils.isCheckConstraintViolation(check));
        assertFalse(utils.isCheckConstraintViolation(notNull));
        for (SQLException e : Arrays.asList(unique, check, notNull, noParent))
            assertTrue(utils.isIntegrityConstraintViolation(e), e.getMessage());
        assertFalse(utils.isIntegrityConstraintViolation(missing));
        for (SQLException e : Arrays.asList(inEmptyDatabase, missing, withCandidate))
            assertTrue(utils.isTableOrViewDoesNotExistsViolation(e), e.getMessage());
        assertFalse(utils.isTableOrViewDoesNotExistsViolation(unique));

        assertFalse(utils.isDBConnectionFailure(unique));
        con.close();
        // Once the connection is closed, any call on its old statement fails, and that failure
        // must count as a lost connection.
        assertTrue(utils.isDBConnectionFailure(error(st, "SELECT 1 FROM DUAL")));
        // freePort returns a port whose socket is already closed, so nothing listens there and the
        // connection attempt fails.
        String noServer = "jdbc:h2:tcp://localhost:" + TestSupport.freePort() + "/ovsa";
        assertTrue(utils.isDBConnectionFailure(assertThrows(SQLException.class, () -> DriverManager.getConnection(noServer))));

        // An Oracle-style exception built by hand with error code 942 is accepted by
        // isTableSpaceError, while H2's unique violation is not.
        assertTrue(DBUtils.isTableSpaceError(new SQLException("ORA-00942: table or view does not exist", "42000", 942)));
        assertFalse(DBUtils.isTableSpaceError(unique));
    }

    @Test
    void objectsRoundTripThroughBlobsAndLongTextReadsWhole() throws Exception
    {
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:lobs;MODE=Oracle"); Statement st = con.createStatement())
        {
            st.execute("CREATE TABLE L (TASKS BLOB, TEXT CLOB)");
            // 1000 copies of ten digits make a 10000-character text, which must come back whole.
            String text = String.join("", Collections.nCopies(1000, "0123456789"));
            PreparedStatement insert = con.prepareStatement("INSERT INTO L VALUES (?, ?)");
            utils.setObjectStream(1, insert, new String[] {"DO", "demo.FileTask"});
            insert.setString(2, text);
            insert.executeUpdate();
            ResultSet rs = st.executeQuery("SELECT TASKS, TEXT FROM L");
            rs.next();
            assertEquals(Arrays.asList("DO", "demo.FileTask"), Arrays.asList((String[]) utils.getObjectFromBlob(rs.getBlob(1))));
            assertEquals(text, utils.getStringFromLong(rs.getCharacterStream(2)));
            // A null BLOB gives null rather than an exception.
            assertNull(utils.getObjectFromBlob(null));
        }
    }
}
