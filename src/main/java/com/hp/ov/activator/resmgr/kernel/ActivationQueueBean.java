/*
 * Holds the data for one resource activation entry: job and workflow identifiers, transaction
 * data, priority, lock state and host. Every field has a plain getter and setter with no
 * validation. The only setter that does more is setLockStatus, which also rewrites the text form
 * of the lock state. Until their setters are called, fields keep their declared defaults: "" for
 * strings, 0 or -1 for numbers, false for the flag and null for the start time.
 */
package com.hp.ov.activator.resmgr.kernel;

import java.util.Date;

/**
 * The ActivationQueueBean takes care of the information regarding the Each resource 
 * which is either in queue, or being processed 
 *
 */
public class ActivationQueueBean {
    
	private String jobId = "";
	private String workflow_name = "";
	
	private long transactionId = 0;
	/**
	 * Stays null until set. The getter hands back the same Date object that was stored, not a
	 * copy.
	 */
	private Date activationStartTime =null;
	private int priority = 0;
	
	/**
	 * The value -1 means no lock status has been set. setLockStatus maps 0 to "Waiting" and any
	 * other value to "Acquired".
	 */
	private int lockStatus = -1;
	
	/**
	 * Only setLockStatus writes this field, so its text stays in step with lockStatus. The
	 * starting "" matches the starting -1.
	 */
	private String lockStatusAsString = "";
	
	private String atomicTask = "";
	private String lockParams = "";
	private String hostName = "";
	/**
	 * Starts at -1. Nothing in this class gives its values any meaning.
	 */
	private int transactionState = -1;
	private String notificationOwner = "";
	private long transactionSequence = 0;
	private String serviceId = "";
	
	private String workflowOrderId = "";
	private String workflowType = "";
	private String workflowState = "";
	
	/**
	 * Defaults to false and is read through getIgnoreLockArg.
	 */
	private boolean ignoreLockArg = false;
	
	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getWorkflow_name() {
		return workflow_name;
	}

	public void setWorkflow_name(String workflow_name) {
		this.workflow_name = workflow_name;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public Date getActivationStartTime() {
		return activationStartTime;
	}

	public void setActivationStartTime(Date activationStartTime) {
		this.activationStartTime = activationStartTime;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getLockStatus() {
		return lockStatus;
	}
	
	/**
	 * Stores the number and, in the same call, works out its display text. For example, 0 gives
	 * "Waiting", 2 gives "Acquired", and -5 also gives "Acquired", because only -1 is treated as
	 * unset.
	 */
	public void setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
		
		// A lock status of -1 means no lock status is set, so an empty String is reported.
		if(this.lockStatus == -1){
			this.lockStatusAsString = "";
		}else{
			this.lockStatusAsString = (this.lockStatus == 0)? "Waiting" : "Acquired";
		}
	}
	
	/* 
	 use getLockStatusAsString for LockStatus READ usage!
	*/
	public String getLockStatusAsString(){
		// Returns the text stored by the last setLockStatus call; it is not worked out again from
		// lockStatus.
		return lockStatusAsString;
	}
	
	/**
	 * Get the AtomicTask value.
	 * @return the AtomicTask value.
	 */
	public String getAtomicTask() {
	    return atomicTask;
	}
	
	/**
	 * Set the AtomicTask value.
	 * @param newAtomicTask The new AtomicTask value.
	 */
	public void setAtomicTask(String newAtomicTask) {
	    atomicTask = newAtomicTask;
	}
	
	public String getLockParams() {
		return lockParams;
	}

	public void setLockParams(String lockParams) {
		this.lockParams = lockParams;
	}

	public String getHostName() {
		return hostName;
	}


	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getTransactionState() {
		return transactionState;
	}

	public void setTransactionState(int transactionState) {
		this.transactionState = transactionState;
	}

	public String getNotificationOwner() {
		return notificationOwner;
	}

	public void setNotificationOwner(String notificationOwner) {
		this.notificationOwner = notificationOwner;
	}

	public long getTransactionSequence() {
		return transactionSequence;
	}

	public void setTransactionSequence(long transactionSequence) {
		this.transactionSequence = transactionSequence;
	}

	public String getServiceId() {
		return serviceId;
	}


	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getWorkflowOrderId() {
		return workflowOrderId;
	}

	public void setWorkflowOrderId(String workflowOrderId) {
		this.workflowOrderId = workflowOrderId;
	}

	public String getWorkflowType() {
		return workflowType;
	}

	public void setWorkflowType(String workflowType) {
		this.workflowType = workflowType;
	}

	public String getWorkflowState() {
		return workflowState;
	}

	public void setWorkflowState(String workflowState) {
		this.workflowState = workflowState;
	}

	public boolean getIgnoreLockArg() {
		return ignoreLockArg;
	}

	public void setIgnoreLockArg(boolean ignoreLockArg) {
		this.ignoreLockArg = ignoreLockArg;
	}

}
