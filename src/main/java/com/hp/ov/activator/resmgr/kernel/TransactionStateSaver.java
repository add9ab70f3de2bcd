package com.hp.ov.activator.resmgr.kernel;

import javax.transaction.xa.XAException;

/**
 * Keeps a prepared transaction, so that it outlives a restart.
 */
public interface TransactionStateSaver
{
    public void saveTransactionState(XID xid) throws XAException;
}
