package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.kernel.DoneRequestor;
import com.hp.ov.activator.resmgr.kernel.XID;

/**
 * For a run outside an XA transaction: nothing was persisted, so nothing is to be removed.
 */
public class DoneRequestorForTestAtomicTask implements DoneRequestor
{
    @Override
    public void done(XID xid)
    {
    }
}
