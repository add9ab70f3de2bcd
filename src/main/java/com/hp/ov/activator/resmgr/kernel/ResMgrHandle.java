package com.hp.ov.activator.resmgr.kernel;

/**
 * Static handle to the resource manager, used to add a waiting thread to the list of
 * waiting threads
 */
public class ResMgrHandle {

	private static ResMgr resMgr;
	
	/**
	 * Set the resource manager used by this handle
	 * @param resMgr
	 */
	public static void  setResMgrHandle(ResMgr resMgr){
		ResMgrHandle.resMgr = resMgr;
	}
	
	/**
	 * Add a waiting thread
	 * 
	 * @param threadName	the name of the waiting thread
	 * @return the result of suspending the thread in the resource manager
	 */
	public static boolean addWaitingThread(String threadName){
		// Throws NullPointerException if called before setResMgrHandle, which RMServer.start runs
		// only after RMI binding succeeds.
		return resMgr.suspendThread ( threadName);
	}
}
