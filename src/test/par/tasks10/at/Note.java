/*
 * Logs "noted " plus args[0] through the PAR context and returns code 0 with "noted"; args must
 * hold at least one element.
 */
package at;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARContext;

public class Note implements AtomicTask
{
    public ExecutionDescriptor execute(int leg, String[] args, PARContext context, DataUploader uploader)
    {
        context.logInfo("noted " + args[0]);
        return new ImmutableExecutionDescriptor(0, "noted");
    }
}
