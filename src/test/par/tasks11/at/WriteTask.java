/*
 * On DO, writes args[1] into file args[0], uploads the path under "path" and logs it. On UNDO,
 * deletes the file and logs.
 */
package at;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARContext;

import java.io.File;
import java.nio.file.Files;

/** DO writes file args[0] with args[1] ("throw" throws), failing when it exists; UNDO deletes it. */
public class WriteTask implements AtomicTask
{
    public ExecutionDescriptor execute(int leg, String[] args, PARContext context, DataUploader uploader) throws Exception
    {
        File file = new File(args[0]);
        if (leg == UNDO)
        {
            context.logInfo("deleted " + file.getName());
            // delete returns false when the file is missing, giving code 1.
            return new ImmutableExecutionDescriptor(file.delete() ? 0 : 1, "deleted");
        }
        if ("throw".equals(args[1]))
            throw new IllegalStateException("thrown");
        // An existing file is never overwritten, which is what makes a second DO on one path fail
        // with 1.
        if (file.exists())
            return new ImmutableExecutionDescriptor(1, "exists");
        Files.write(file.toPath(), args[1].getBytes());
        uploader.upload("path", file.getPath());
        context.logInfo("wrote " + file.getName());
        return new ImmutableExecutionDescriptor(0, "wrote");
    }
}
