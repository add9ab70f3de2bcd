/*
 * Sample PAR, standing in for a user's plug-in: an atomic task that borrows a connection of a pool
 * that runs on this node. DO borrows a connection of the pool args[0], reads the database user on
 * it, holds it args[1] milliseconds, releases it and answers 0 with what it read; a pool that does
 * not run here, a borrowing timeout and a closed pool answer 1 with the exception. UNDO does
 * nothing.
 */
package demo;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.Pool;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotFoundException;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Wrapper;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.Connection;

import java.sql.ResultSet;
import java.sql.Statement;

public class PoolTask implements AtomicTask
{
    @Override
    public ExecutionDescriptor execute(int leg, String[] args, PARContext context, DataUploader uploader) throws Exception
    {
        if (leg == UNDO)
            return new ImmutableExecutionDescriptor(0, "nothing to undo");
        Pool pool;
        Connection connection;
        try
        {
            pool = context.getPool(args[0]);
            connection = pool.borrow();
        }
        catch (PoolNotFoundException | PoolExhaustedException | PoolClosedException e)
        {
            context.logWarning("no connection of pool " + args[0] + ": " + e);
            return new ImmutableExecutionDescriptor(1, e.toString());
        }
        try (Statement statement = ((Wrapper) connection).unwrap(JdbcConnectionFactory.JdbcConnection.class).getConnection().createStatement();
             ResultSet rs = statement.executeQuery("SELECT USER FROM DUAL"))
        {
            rs.next();
            String read = "read user " + rs.getString(1) + " on a connection of pool " + args[0];
            Thread.sleep(Long.parseLong(args[1]));
            context.logInfo(read);
            return new ImmutableExecutionDescriptor(0, read);
        }
        finally
        {
            pool.release(connection);
        }
    }
}
