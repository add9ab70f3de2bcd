package com.hp.ov.activator.resmgr.kernel;

/**
 * Keeps what a transaction needs to know of an atomic task whose DO leg has run.
 */
public interface AtomicTaskStateSaver
{
    public void saveAtomicTaskState(XID xid, String serviceName, String[] args);
}
