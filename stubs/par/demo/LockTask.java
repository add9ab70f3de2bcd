/*
 * Sample PAR, standing in for a user's plug-in: an atomic task that takes a resource lock.
 * Arguments: the stream args[0], the job id args[1] and the priority args[2].
 * DO takes the lock on the stream when it is free; when it is taken, DO inserts a waiting lock and
 * waits until the lock is granted (major code 0) or refused (major code 1, the lock deleted).
 * UNDO deletes the job's acquired lock on the stream.
 */
package demo;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.kernel.ResMgrHandle;
import com.hp.ov.activator.resmgr.kernel.ResourceLockBean;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;

import java.sql.Connection;

public class LockTask implements AtomicTask
{
    @Override
    public ExecutionDescriptor execute(int leg, String[] args, PARContext context, DataUploader uploader) throws Exception
    {
        String stream = args[0];
        int jobId = Integer.parseInt(args[1]);
        if (leg == UNDO)
        {
            Connection con = DBUtils.getSystemDBConnection(true);
            try
            {
                for (ResourceLockBean lock : ResourceLockBean.getLocksPerHost(con, ResMgrUtils.getHostName()))
                {
                    if (lock.getLockArgs().equals(stream) && lock.getJobId() == jobId)
                        ResourceLockBean.deleteLock(con, lock.getLockId());
                }
            }
            finally
            {
                DBUtils.releaseSystemDBConnection(con);
            }
            context.logInfo("released the lock on " + stream);
            return new ImmutableExecutionDescriptor(0, "released the lock on " + stream);
        }
        ResourceLockBean lock = new ResourceLockBean();
        lock.setLockArgs(stream);
        lock.setJobId(jobId);
        lock.setPriority(Integer.parseInt(args[2]));
        lock.setHostName(ResMgrUtils.getHostName());
        lock.setThreadName(Thread.currentThread().getName());
        Connection con = DBUtils.getSystemDBConnection(false);
        try
        {
            // checkLock holds the generic lock until the commit, so no other task takes the stream meanwhile
            lock.setLockStatus(ResourceLockBean.checkLock(con, stream, 1) ? ResourceLockBean.LOCK_ACQUIRED : ResourceLockBean.WAITING);
            lock.insertLock(con);
            con.commit();
        }
        finally
        {
            DBUtils.releaseSystemDBConnection(con);
        }
        if (lock.getLockStatus() == ResourceLockBean.WAITING)
        {
            context.logInfo("waits for the lock on " + stream);
            if (!ResMgrHandle.addWaitingThread(lock.getThreadName()))
            {
                con = DBUtils.getSystemDBConnection(true);
                try
                {
                    ResourceLockBean.deleteLock(con, lock.getLockId());
                }
                finally
                {
                    DBUtils.releaseSystemDBConnection(con);
                }
                context.logWarning("the lock on " + stream + " is refused");
                return new ImmutableExecutionDescriptor(1, "the lock on " + stream + " is refused");
            }
        }
        context.logInfo("took the lock on " + stream);
        return new ImmutableExecutionDescriptor(0, "took the lock on " + stream);
    }
}
