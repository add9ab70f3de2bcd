/*
 * Always returns code 0 with description "1.0", letting a caller see which PAR version served the
 * call.
 */
package at;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARContext;

public class Version implements AtomicTask
{
    public ExecutionDescriptor execute(int leg, String[] args, PARContext context, DataUploader uploader)
    {
        return new ImmutableExecutionDescriptor(0, "1.0");
    }
}
