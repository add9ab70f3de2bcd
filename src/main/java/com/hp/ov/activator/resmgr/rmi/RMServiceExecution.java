package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMServiceExecution represents a remote object stub that serves execution of atomic tasks 
 * as a part of full - fledged transaction or as a standalone independent execution(DO & UNDO).<br>
 */
public interface RMServiceExecution extends Remote {
   
   /**
    * Executes atomic task identified by <code>serviceName</code> with <code>args</code> which are 
    * the parameters for atomic task execution.Each modification made to single resource by 
    * atomic task should be reflected in the structure <code>ActivationResult</code>, 
    * which contains information about effect on resource, whether execution failed and other implementaion specific variables.
    * 
    * @param xidSerial transaction identifier
    * @param serviceName name of the atomic task to be executed
    * @param args parameters for atomic task execution
    * @param ignoreLock  whether locks are ignored for this execution
    * @param jobName   Job ID of this operation
    * @param workflowName   workflow name of this operation
    * @param priority   Job priority  
    * @param serviceId   service ID of this operation
    * @param workflowOrderId  workflow order ID of this operation
    * @param workflowType  workflow type of this operation
    * @param workflowState the workflow state for the execution
    * @return structure that contains information about effect execution made to resources
    */ 
   public ActivationResult executeAtomicTask(XidSerial xidSerial, String serviceName, String[] args, boolean ignoreLock
         , String jobName, String workflowName, String priority, String serviceId
         , String workflowOrderId, String workflowType, String workflowState) throws RemoteException;  

   
   /**
    * Executes atomic task identified by <code>serviceName</code> with <code>args</code> which are 
    * the parameters for atomic task execution.
    *
    * @param serviceName name of the atomic task to be executed
    * @param args parameters for atomic task execution
    * @param ignoreLock  whether locks are ignored for this execution
    * @param jobName   Job ID of this operation
    * @param workflowName   workflow name of this operation
    * @param priority   Job priority  
    * @param serviceId   service ID of this operation
    * @param workflowOrderId  workflow order ID of this operation
    * @param workflowType  workflow type of this operation
    * @param workflowState the workflow state for the execution
    * @return structure that contains information about effect execution made to resources
    */
   public ActivationResult executeAtomicTask(String serviceName, String[] args, boolean ignoreLock
         , String jobName, String workflowName, String priority, String serviceId
         , String workflowOrderId, String workflowType, String workflowState) throws RemoteException;  
   
   /**
    * Executes atomic task on remote node identified by <code>serviceName</code> with <code>args</code> which are 
    * the parameters for atomic task execution.
    *
    * @param serviceName name of the atomic task to be executed
    * @param args parameters for atomic task execution
    * @param ignoreLock  whether locks are ignored for this execution
    * @param jobName   Job ID of this operation
    * @param workflowName   workflow name of this operation
    * @param priority   Job priority  
    * @param serviceId   service ID of this operation
    * @param workflowOrderId  workflow order ID of this operation
    * @param workflowType  workflow type of this operation
    * @param workflowState the workflow state for the execution
    * @return structure that contains information about effect execution made to resources
    */
   public ActivationResult delegateAtomicTask(String serviceName, String[] args, boolean ignoreLock
         , String jobName, String workflowName, String priority, String serviceId
         , String workflowOrderId, String workflowType, String workflowState) throws RemoteException, RemoteObjectException;  

}
