package com.hp.ov.activator.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * Database helpers shared by the activator's programs. The error checks know the Oracle error codes,
 * the standard SQL states, and the codes of H2, the database that stands in for Oracle here.
 */
public class DBUtils
{
    /** Oracle: not connected, closed connection, end of file on channel, listener errors; H2: object closed, database closed, connection broken, shutdown. */
    private static final List<Integer> CONNECTION_FAILURES = Arrays.asList(17002, 17008, 17410, 17447, 1012, 1033, 1034, 1089, 3113, 3114, 12514, 12541, 12571, 90007, 90098, 90067, 90121);

    public static boolean isDBConnectionFailure(SQLException ex)
    {
        return (ex.getSQLState() != null && ex.getSQLState().startsWith("08")) || CONNECTION_FAILURES.contains(ex.getErrorCode());
    }

    /** ORA-00001 */
    public static boolean isUniqueConstraintViolation(SQLException ex)
    {
        return ex.getErrorCode() == 1 || "23505".equals(ex.getSQLState());
    }

    /** ORA-02290 */
    public static boolean isCheckConstraintViolation(SQLException ex)
    {
        return ex.getErrorCode() == 2290 || "23513".equals(ex.getSQLState());
    }

    /** ORA-00001, ORA-01400, ORA-02290 to ORA-02292, or any SQL state of class 23 */
    public static boolean isIntegrityConstraintViolation(SQLException ex)
    {
        int code = ex.getErrorCode();
        return code == 1 || code == 1400 || (code >= 2290 && code <= 2292) || (ex.getSQLState() != null && ex.getSQLState().startsWith("23"));
    }

    /** ORA-00942; H2 also reports a missing table as 42103 (with candidates) or 42104 (empty database) */
    public static boolean isTableOrViewDoesNotExistsViolation(SQLException ex)
    {
        int code = ex.getErrorCode();
        return code == 942 || code == 42103 || code == 42104 || "42S02".equals(ex.getSQLState());
    }

    /**
     * @return the object serialized in the blob, or null for a null blob
     */
    public static Object getObjectFromBlob(Blob columnBlob) throws SQLException
    {
        if (columnBlob == null)
            return null;
        try (InputStream in = columnBlob.getBinaryStream(); ObjectInputStream objects = new ObjectInputStream(in))
        {
            return objects.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new SQLException(e.toString(), e);
        }
    }

    /**
     * @return the whole text of a LONG column, or null for a null reader
     */
    public static String getStringFromLong(Reader longVarCharCol) throws SQLException
    {
        if (longVarCharCol == null)
            return null;
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        try
        {
            for (int read = longVarCharCol.read(buffer); read >= 0; read = longVarCharCol.read(buffer))
                text.append(buffer, 0, read);
        }
        catch (IOException e)
        {
            throw new SQLException(e.toString(), e);
        }
        return text.toString();
    }

    /**
     * Sets the parameter to the serialized form of the object.
     */
    public static void setObjectStream(int index, PreparedStatement statement, Object obj) throws SQLException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(obj);
        }
        catch (IOException e)
        {
            throw new SQLException(e.toString(), e);
        }
        statement.setBinaryStream(index, new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
    }
}
