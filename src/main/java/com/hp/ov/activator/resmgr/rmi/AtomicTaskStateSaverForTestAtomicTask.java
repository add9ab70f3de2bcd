package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.kernel.AtomicTaskStateSaver;
import com.hp.ov.activator.resmgr.kernel.XID;

/**
 * For a run outside an XA transaction: records the task in the XID, in memory only.
 */
public class AtomicTaskStateSaverForTestAtomicTask implements AtomicTaskStateSaver
{
    @Override
    public void saveAtomicTaskState(XID xid, String serviceName, String[] args)
    {
        xid.addTask(serviceName, args);
    }
}
