package com.hp.ov.activator.resmgr.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The calls by which the workflow engine keeps the resource managers of a cluster in step.
 */
public interface RMKeepAlive extends Remote
{
    public boolean checkDBConnection() throws RemoteException;

    public void discard() throws RemoteException;

    public boolean isSuspended() throws RemoteException;

    public void nodeDown(String node) throws RemoteException;

    public void nodeUp(String node) throws RemoteException;

    public void resume(boolean sendNotification, boolean enqueueSuspensionLog) throws RemoteException;

    public void suspend(boolean enqueueSuspensionLog) throws RemoteException;

    public void waitTillAllThreadsAreCompleted() throws RemoteException;

    public void takeover(String node) throws RemoteException;
}
