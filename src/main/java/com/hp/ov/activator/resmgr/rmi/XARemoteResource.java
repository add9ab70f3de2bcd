/*
 * Each call takes the transaction branch as an XidSerial rather than a javax Xid, and can fail in
 * two distinct ways: with an XAException from the XA protocol itself, or with a RemoteException
 * from the RMI transport between caller and server.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.XidSerial;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.xa.XAException;

/**
 * The XA calls of the resource manager, over RMI.
 */
public interface XARemoteResource extends Remote
{
    public void start(XidSerial xidSerial, int flag) throws XAException, RemoteException;

    public void end(XidSerial xidSerial, int flag) throws XAException, RemoteException;

    public int prepare(XidSerial xidSerial) throws XAException, RemoteException;

    public void commit(XidSerial xidSerial, boolean onePhase) throws XAException, RemoteException;

    public void rollback(XidSerial xidSerial) throws XAException, RemoteException;

    public XidSerial[] recover(int flag) throws XAException, RemoteException;

    public void forget(XidSerial xidSerial) throws XAException, RemoteException;
}
