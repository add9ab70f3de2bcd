package com.hp.ov.activator.resmgr.kernel;

/**
 * Told when a transaction has been committed, rolled back or forgotten.
 */
public interface DoneRequestor
{
    public void done(XID xid);
}
