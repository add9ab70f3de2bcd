package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.kernel.TransactionStateSaver;
import com.hp.ov.activator.resmgr.kernel.XID;

/**
 * For a run outside an XA transaction: the transaction ends with the call, so nothing is persisted.
 */
public class TransactionStateSaverForTestAtomicTask implements TransactionStateSaver
{
    @Override
    public void saveTransactionState(XID xid)
    {
    }
}
