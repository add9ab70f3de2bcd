package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.exception.RMLockNotFoundException;
import com.hp.ov.activator.resmgr.exception.RMSuspendedException;
import com.hp.ov.activator.resmgr.exception.RMThreadNotFoundException;
import com.hp.ov.activator.resmgr.kernel.ResourceLockBean;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolAlreadyCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotFoundException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolRunningException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

/**
 * Interface for HPIA RMI communication.
 */
public interface HPIAResourceManager extends XARemoteResource, RMServiceExecution, RMKeepAlive, Remote
{
	/**
	 * Sent by the Service to the RM.
	 * Execute a DO action.
	 * @param serviceExecutionRequestId The name of the Activation command to execute
	 * @param parameters The array of parameter's values for this Activation
	 * @return The result of the resource activation RM's execution
	 */
	public ActivationResult executeDo(String serviceExecutionRequestId, String[] parameters) throws RemoteException;

	/**
	 * Sent by the Service to the RM.
	 * Execute an UNDO action.
	 * @param serviceExecutionRequestId The name of the Activation command to execute
	 * @param parameters The array of parameter's values for this Activation
	 * @return The result of the resource activation RM's execution
	 */
	public ExecutionDescriptor executeUndo(String serviceExecutionRequestId, String[] parameters) throws RemoteException;

	/**
	 * Sent by the Service Activator to the RM.
	 * Ask the resource manager to clean and shutdown itself.
	 */
	public void shutdown() throws RemoteException;

	/**
	 * Sent by the Service Activator to the RM.
	 * Return whether the resource manager is active, ie not shutting down.
	 * @return true if the resource manager is active, ie not shutting down
	 */
	public boolean isActive() throws RemoteException;

	/**
	 * Retrieve the number of Activation's level open transaction on this resource manager.
	 * @return The number of open transaction
	 */
	public Integer getOpenTransactionCount() throws RemoteException;
	
	/**
	 * Ping the resource manager.
	 */
	public void ping() throws RemoteException;

	/**
	 * Reload this resource manager active configuration.
	 * @return True if every registered threads managed to apply the new configuration. False otherwise.
	 */
	public Boolean reloadConfiguration() throws RemoteException;

	// ////////////////////////////////////////////////////////////////////////
	// Lock-related operations
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Resource lock callback
	 */
	public void lockReleaseNotification(ResourceLockBean resourceLock, String jobId, String threadId, int jobIdentificationLegacyFlag) throws RemoteException, RMConnectivityException,
			RMLockNotFoundException, RMSuspendedException, RMThreadNotFoundException, SQLException;

	// ////////////////////////////////////////////////////////////////////////
	// Job-related operations
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Change the Thread's priority
	 * @return true is change was successful
	 */
	public boolean changePriority(long threadId, int priority) throws RemoteException, SQLException;

	/**
	 * Kill a job if possible.
	 */
	public int killJob(long jobId) throws RemoteException;

	// ////////////////////////////////////////////////////////////////////////
	// Pool-related operations
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Retrieves information about the pools that run on this resource manager instance.
	 * @param pools list of pool identifiers to fetch
	 * @return the information about the asked pools
	 */
	public List<PoolInstanceInfo> getRunningPoolsInfo(List<PoolID> pools) throws RemoteException;

	/**
	 * Sets on-the-fly configuration on a running pool.
	 * @param configuration A configuration about a pool.
	 * @throws PoolInvalidConfigurationException If the configuration is not valid.
	 * @throws PoolNotFoundException If the remote pool cannot be found
	 * @throws PoolIllegalConfigurationChangeException If the change made to the configuration is not acceptable on-the-fly.
	 */
	public void setPoolConfiguration(PoolConfigurationDescriptor configuration) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException, PoolNotFoundException, RemoteException;

	/**
	 * Creates the pool corresponding to the configuration.
	 * @param configuration The configuration to use to create the pool.
	 * @throws PoolRunningException in case the configuration is currently enabled.
	 * @throws PoolingException in case the pool creation fails
	 * @throws PoolAlreadyCreatedException if the pool has already been created
	 * @throws RMConnectivityException Thrown when the RM cannot be contacted.
	 */
	public void createPool(PoolConfigurationDescriptor configuration) throws PoolRunningException, PoolAlreadyCreatedException, PoolingException, RMConnectivityException, RemoteException;

	/**
	 * Updates the configuration of a pool with the given attributes.
	 * @param configuration The new configuration to apply.
	 */
	public void updatePool(PoolConfigurationDescriptor configuration) throws PoolNotCreatedException, PoolingException, RMConnectivityException, RemoteException;

	/**
	 * Deletes the pool corresponding to the identifier.
	 * @param poolId The pool identifier to destroy.
	 * @throws PoolRunningException in case the configuration is currently enabled.
	 * @throws PoolingException In case the deletion goes wrong.
	 * @throws PoolNotCreatedException If the pool is not already created, and therefore cannot be deleted
	 * @throws RMConnectivityException Thrown when the RM cannot be contacted.
	 */
	public void deletePool(PoolID poolId) throws PoolRunningException, PoolNotCreatedException, PoolingException, RMConnectivityException, RemoteException;

	/**
	 * Enables the pool corresponding to the identifier.
	 * @param poolId The pool identifier to enable.
	 */
	public void enablePool(PoolID poolId) throws PoolNotCreatedException, PoolingException, RMConnectivityException, RemoteException;

	/**
	 * Disables the pool corresponding to the identifier.
	 * @param poolId The pool identifier to disable.
	 */
	public void disablePool(PoolID poolId) throws PoolNotCreatedException, PoolingException, RMConnectivityException, RemoteException;

	/**
	 * Resumes a pool known by the kernel.
	 *
	 * @param poolId
	 *            the pool to resume
	 * @param policyExclusionId
	 *            the exclusion that closed the pool.
	 * @throws PoolClosedException
	 *             a pool cannot be resumed if it is closed.
	 * @throws PoolNotFoundException
	 *             if the pool cannot be found.
	 */
	public void resumePool(PoolID poolId, String policyExclusionId) throws PoolClosedException, PoolNotFoundException, RemoteException;

	/**
	 * Stops the pool.
	 * @param poolId PoolId to be stopped
	 * @throws RemoteObjectException In case the stopping fails because of a remote call exception.
	 * @throws PoolNotFoundException The pool that has to be stopped cannot be found.
	 */
	public void stopPool(PoolID poolId) throws RemoteObjectException, PoolNotFoundException, RemoteException;

	/**
	 * Kills the pool.
	 * @param poolId PoolId to be killed
	 * @throws RemoteObjectException In case the killing fails.
	 * @throws PoolNotFoundException The pool that has to be killed cannot be found.
	 */
	public void killPool(PoolID poolId) throws RemoteObjectException, PoolNotFoundException, RemoteException;

	/**
	 * Suspends a pool known by the kernel.
	 *
	 * @param poolId
	 *            the pool to suspend
	 * @param policyExclusionId
	 *            the exclusion that closes the pool.
	 */
	public void suspendPool(PoolID poolId, String policyExclusionId) throws PoolClosedException, PoolNotFoundException, RemoteException;

	/**
	 * Register a pool.
	 *
	 * @param configuration The configuration to register.
	 * @throws RemoteObjectException The remote call failed.
	 * @throws PoolInvalidConfigurationException The configuration of the pool is invalid.
	 * @throws RMConnectivityException The resource manager cannot be contacted.
	 * @throws PoolingException Something else went wrong.
	 */
	public void registerPool(PoolConfigurationDescriptor configuration) throws RemoteObjectException, PoolInvalidConfigurationException, RMConnectivityException, PoolingException, RemoteException;

	/**
	 * Unregister a pool.
	 *
	 * @param poolId The id of the pool to unregister.
	 * @throws PoolRunningException The pool to unregister is still running.
	 * @throws PoolNotFoundException The pool cannot be found.
	 * @throws RMConnectivityException The resource manager cannot be contacted.
	 * @throws PoolingException Something else went wrong.
	 */
	public void unregisterPool(PoolID poolId) throws PoolRunningException, PoolNotFoundException, RMConnectivityException, PoolingException, RemoteException;

}
