/*
 * Sample PAR, standing in for a user's plug-in: an atomic task on a file.
 * DO writes the file args[0] with the text args[1] and uploads its path; it fails with major code
 * 1 when the file exists. UNDO deletes the file.
 */
package demo;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileTask implements AtomicTask
{
    @Override
    public ExecutionDescriptor execute(int leg, String[] args, PARContext context, DataUploader uploader) throws Exception
    {
        File file = new File(args[0]);
        if (leg == UNDO)
        {
            Files.deleteIfExists(file.toPath());
            context.logInfo("deleted " + file);
            return new ImmutableExecutionDescriptor(0, "deleted " + file);
        }
        if (file.exists())
        {
            context.logWarning(file + " exists already");
            return new ImmutableExecutionDescriptor(1, file + " exists already");
        }
        Files.write(file.toPath(), args[1].getBytes(StandardCharsets.UTF_8));
        uploader.upload("path", file.getAbsolutePath());
        context.logInfo("wrote " + file);
        return new ImmutableExecutionDescriptor(0, "wrote " + file);
    }
}
