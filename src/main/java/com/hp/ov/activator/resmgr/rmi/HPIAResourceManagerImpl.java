/*
 * Exposes the resource manager kernel as an RMI remote object, passing nearly every call straight
 * to the single ResMgr it wraps. The atomic-task entry points build their own transaction context.
 * They create an XID, register it with the kernel, run the service, end it, then commit or roll
 * back according to the task's major code, unregister it and return an ActivationResult holding
 * the uploaded data. executeDo and executeUndo go through runTask instead. That XID is never
 * registered, ended or committed here.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.pooling.data.PoolInstanceInfo;
import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.ConcreteActivationResult;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptorFactory;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.exception.RMLockNotFoundException;
import com.hp.ov.activator.resmgr.exception.RMSuspendedException;
import com.hp.ov.activator.resmgr.exception.RMThreadNotFoundException;
import com.hp.ov.activator.resmgr.kernel.ConcreteDataUploader;
import com.hp.ov.activator.resmgr.kernel.NullDataUploader;
import com.hp.ov.activator.resmgr.kernel.ResMgr;
import com.hp.ov.activator.resmgr.kernel.ResourceLockBean;
import com.hp.ov.activator.resmgr.kernel.XID;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolIllegalConfigurationChangeException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolAlreadyCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotCreatedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolNotFoundException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolRunningException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * HPIAResourceManagerImpl represents remote resource manager object. <br>
 */
public class HPIAResourceManagerImpl extends UnicastRemoteObject implements
         HPIAResourceManager {


   /**
    * Kernel that receives every call; assigned once in the constructor and shared by all remote
    * callers.
    */
   private final ResMgr resMgr;

   /**
    * Creates the remote resource manager object delegating to the given <code>resMgr</code>.
    */
   public HPIAResourceManagerImpl(ResMgr resMgr) throws RemoteException {
      // The UnicastRemoteObject constructor exports this object for remote calls, so a failure to
      // export surfaces as RemoteException.
      super();
      this.resMgr = resMgr;
   }

   @Override
   public ActivationResult executeAtomicTask(XidSerial xidSerial, String serviceName, String[] args
         , boolean ignoreLock,
         String jobName, String workflowName, String priority, String serviceId,
         String workflowOrderId, String workflowType, String workflowState
         ) throws RemoteException {

      // Unlike the overload without an XidSerial, the caller's transaction identifier and workflow
      // data are handed unchanged to the kernel, which owns the whole transaction.
      return resMgr.executeAtomicTask(xidSerial, serviceName, args, ignoreLock,
            jobName, workflowName, priority, serviceId, workflowOrderId, workflowType, workflowState);
   }

   // XA interface implementation
   /**
    * Commit payload for transaction identified by <code>xidSerial</code>.
    * <code>onePhase</code> indicates whether 1PC or 2PC is used.
    * 
    * @param xidSerial transaction identifier
    * @param onePhase type of commit
    */
   @Override
   public void commit(XidSerial xidSerial, boolean onePhase) throws XAException, RemoteException {
      // Each XA method here forwards its arguments to the kernel's matching XA-prefixed method;
      // XAException from the kernel reaches the remote caller unchanged.
      resMgr.XAcommit(xidSerial, onePhase);
   }

   @Override
   public void end(XidSerial xidSerial, int flag) throws XAException, RemoteException {
      resMgr.XAend(xidSerial, flag);
   }

   @Override
   public void forget(XidSerial xidSerial) throws XAException, RemoteException {
      resMgr.XAforget(xidSerial);
   }

   @Override
   public int prepare(XidSerial xidSerial) throws XAException, RemoteException {
      return resMgr.XAprepare(xidSerial);
   }

   /**
    * Returns whatever array of transaction identifiers the kernel reports for the given scan flag.
    */
   @Override
   public XidSerial[] recover(int flag) throws XAException, RemoteException {
      return resMgr.XArecover(flag);
   }

   @Override
   public void rollback(XidSerial xidSerial) throws XAException, RemoteException {
      resMgr.XArollback(xidSerial);
   }

   @Override
   public void start(XidSerial xidSerial, int flag) throws XAException, RemoteException {
      resMgr.XAstart(xidSerial, flag);

   }

   // RMServiceExecution interface implementation
   @Override
   public ActivationResult executeDo(String serviceName, String[] args) throws RemoteException {
      // Execute atomic task (DO leg)

      ConcreteDataUploader dataUploader = new ConcreteDataUploader();

      // The DO leg uses a ConcreteDataUploader so the data the task uploads can be put into the
      // returned result.
      ExecutionDescriptor executionDescriptor = runTask(AtomicTask.DO, serviceName, args, dataUploader);
      ImmutableExecutionDescriptorFactory factory = new ImmutableExecutionDescriptorFactory();
      // The kernel's descriptor is turned into an immutable form before it is sent back to the
      // remote caller.
      ImmutableExecutionDescriptor ued = factory.getImmutableExecutionDescriptor(executionDescriptor);

      return new ConcreteActivationResult(ued, dataUploader.getUploadedData(), null);

   }

   @Override
   public ExecutionDescriptor executeUndo(String serviceName, String[] args) throws RemoteException {
      // Execute atomic task (UNDO leg)

      DataUploader dataUploader = new NullDataUploader(AtomicTask.UNDO);

      // The UNDO leg gets a NullDataUploader and returns the raw ExecutionDescriptor rather than
      // an ActivationResult.
      return runTask(AtomicTask.UNDO, serviceName, args, dataUploader);

   }

   /**
    * Runs one leg of a service outside any registered transaction, using a fixed XidSerial(1,
    * null, null) and job id "1". A fresh UID and fresh state savers are made per call, and the XID
    * is neither added to the kernel nor ended or committed here. The trailing -1, -1 differ from
    * the 1, 2 passed by the atomic-task methods.
    */
   private ExecutionDescriptor runTask(int xidLeg, String serviceName, String[] args, DataUploader dataUploader) {
      AtomicTaskStateSaverForTestAtomicTask atomicTaskStateSaver = new AtomicTaskStateSaverForTestAtomicTask();
      TransactionStateSaverForTestAtomicTask transactionStateSaver = new TransactionStateSaverForTestAtomicTask();
      DoneRequestorForTestAtomicTask doneRequestor = new DoneRequestorForTestAtomicTask();

      long transactionId = resMgr.getUidGenerator().getUID();
      XidSerial xidSerial = new XidSerial(1, null, null);
      XID xid = new XID(xidSerial, resMgr, resMgr.getLog(), transactionId);
      // The XID is marked ACTIVE before the kernel runs the task, matching the state the
      // atomic-task methods also set.
      xid.setState(XID.ACTIVE);
      xid.setJobId("1");
      return resMgr.runService(xidLeg, serviceName, args, xid, atomicTaskStateSaver, transactionStateSaver, doneRequestor, dataUploader, -1, -1);
   }

   // HPIAResourceManager interface implementation

   @Override
   public ActivationResult executeAtomicTask(String serviceName, String[] args, boolean ignoreLock,
         String jobName, String workflowName, String priority, String serviceId,
         String workflowOrderId, String workflowType, String workflowState
         ) throws RemoteException {

     
      // Collects the data the task uploads; it is read after the transaction finishes and put into
      // the result.
      ConcreteDataUploader dataUploader = new ConcreteDataUploader();
     
      // The savers and requestor are new per call, so concurrent remote calls share none of them.
      AtomicTaskStateSaverForTestAtomicTask atomicTaskStateSaver = new AtomicTaskStateSaverForTestAtomicTask();
      TransactionStateSaverForTestAtomicTask transactionStateSaver = new TransactionStateSaverForTestAtomicTask();
      DoneRequestorForTestAtomicTask doneRequestor = new DoneRequestorForTestAtomicTask();

      long transactionId = resMgr.getUidGenerator().getUID();
      // jobName must parse as an int, e.g. "42" gives XidSerial(42, null, null). A null or
      // non-numeric name throws NumberFormatException here, before any XID is registered, so
      // nothing needs removing.
      XidSerial xidSerial = new XidSerial(Integer.parseInt(jobName), null, null);

      XID xid = new XID(xidSerial, resMgr, resMgr.getLog(), transactionId);
      // Set to false here; delegateAtomicTask sets it to true and is otherwise built the same way.
      xid.setRedirected(false);
      xid.setState(XID.ACTIVE);
      xid.setJobId(jobName);
      xid.setIgnoreLockArg(ignoreLock);
      xid.setWorkflowName(workflowName);
      xid.setPriority(priority);
      xid.setServiceId(serviceId);
      xid.setWorkflowOrderId(workflowOrderId);
      xid.setWorkflowType(workflowType);
      xid.setWorkflowState(workflowState);
      // Registers the XID with the kernel before the task runs. Every exit below that is reached
      // after this point removes it again.
      resMgr.addXID(xid);


      // Runs the DO leg synchronously; the descriptor it returns carries the major code that
      // decides commit or rollback.
      ExecutionDescriptor executionDescriptor = resMgr.runService(AtomicTask.DO, serviceName, args, xid, atomicTaskStateSaver, transactionStateSaver, doneRequestor, dataUploader, 1,2);
      
      ImmutableExecutionDescriptorFactory factory = new ImmutableExecutionDescriptorFactory();
      ImmutableExecutionDescriptor ued = factory.getImmutableExecutionDescriptor(executionDescriptor);

      try{
         // The XID is ended before commit or rollback, following the XA order end then complete. A
         // one-phase commit is used because no prepare step is made.
         xid.XAend(XAResource.TMNOFLAGS);
         // major code 0 means the task succeeded
         if(ued.getMajorCode() == 0)
            xid.XAcommit(true);
         else xid.XArollback();
      }catch(XAException xae){
         // Any XA failure is logged with the job and service name before deciding whether to
         // rethrow.
         resMgr.getLog().enqueueAll(0, 0
         ,"HPIAResourceManager.executeAtomicTask", -1, xid.toString(),
            MessageFormat.format(MsgHandler.getString("488", "Error when commitng or rolling back the transaction for job {0} when executing atomic task {1} : Error ::{2}"), new Object[]{jobName, serviceName, xae}));
         
         // a task whose transaction was not committed is not reported as a success
         if(ued.getMajorCode() == 0){
            // Only a successful task whose commit failed is turned into an error: the XID is
            // removed and a RemoteException wrapping the XAException is thrown. For a failed task,
            // e.g. major code 3 with a failing rollback, the error is only logged and the result
            // with code 3 is still returned.
            resMgr.removeXID(xid);
            throw new RemoteException(xae.toString(), xae);
         }
      }
      // Normal exit: the XID is unregistered whether the task committed or rolled back.
      resMgr.removeXID(xid);
      // The third constructor argument is always null in this class.
      return new ConcreteActivationResult(ued, dataUploader.getUploadedData(), null);
   }

   /**
    * Follows the same steps as the local executeAtomicTask, but marks the XID as redirected and
    * runs it through runServiceRemoteObject, which may also throw RemoteObjectException.
    */
   @Override
   public ActivationResult delegateAtomicTask(String serviceName, String[] args, boolean ignoreLock,
         String jobName, String workflowName, String priority, String serviceId,
         String workflowOrderId, String workflowType, String workflowState
         ) throws RemoteException, RemoteObjectException {

      ConcreteDataUploader dataUploader = new ConcreteDataUploader();
      AtomicTaskStateSaverForTestAtomicTask atomicTaskStateSaver = new AtomicTaskStateSaverForTestAtomicTask();
      TransactionStateSaverForTestAtomicTask transactionStateSaver = new TransactionStateSaverForTestAtomicTask();
      DoneRequestorForTestAtomicTask doneRequestor = new DoneRequestorForTestAtomicTask();

      long transactionId = resMgr.getUidGenerator().getUID();
      XidSerial xidSerial = new XidSerial(Integer.parseInt(jobName), null, null);

      XID xid = new XID(xidSerial, resMgr, resMgr.getLog(), transactionId);
      xid.setRedirected(true);
      xid.setState(XID.ACTIVE);
      xid.setJobId(jobName);
      xid.setIgnoreLockArg(ignoreLock);
      xid.setWorkflowName(workflowName);
      xid.setPriority(priority);
      xid.setServiceId(serviceId);
      xid.setWorkflowOrderId(workflowOrderId);
      xid.setWorkflowType(workflowType);
      xid.setWorkflowState(workflowState);
      resMgr.addXID(xid);

      // Same trailing 1, 2 as the local path; the commit and rollback handling that follows is
      // identical.
      ExecutionDescriptor executionDescriptor = resMgr.runServiceRemoteObject(AtomicTask.DO, serviceName, args, xid, atomicTaskStateSaver, 
         transactionStateSaver, doneRequestor, dataUploader, 1,2);
      
      ImmutableExecutionDescriptorFactory factory = new ImmutableExecutionDescriptorFactory();
      ImmutableExecutionDescriptor ued = factory.getImmutableExecutionDescriptor(executionDescriptor);

      try{
         xid.XAend(XAResource.TMNOFLAGS);
         // major code 0 means the task succeeded
         if(ued.getMajorCode() == 0)
            xid.XAcommit(true);
         else xid.XArollback();
      }catch(XAException xae){
         resMgr.getLog().enqueueAll(0, 0
            ,"HPIAResourceManager.executeAtomicTask", -1, xid.toString(),
            MessageFormat.format(MsgHandler.getString("488", "Error when commitng or rolling back the transaction for job {0} when executing atomic task {1} : Error ::{2}"), new Object[]{jobName, serviceName, xae}));
         // a task whose transaction was not committed is not reported as a success
         if(ued.getMajorCode() == 0){
            // As in the local path, only a successful task with a failed commit raises a
            // RemoteException after removing its XID.
            resMgr.removeXID(xid);
            throw new RemoteException(xae.toString(), xae);
         }
      }
      // The XID is removed on the normal path as well, so it does not stay registered after the
      // call.
      resMgr.removeXID(xid);
      return new ConcreteActivationResult(ued, dataUploader.getUploadedData(), null);
   
   }

   
   @Override
   public Integer getOpenTransactionCount() {
      // ResMgrController polls this after shutdown; once the remote object is gone the call fails
      // with ConnectException.
      return resMgr.getOpenTransactionCount();
   }

   @Override
   public boolean isActive() {
      return resMgr.isActive();
   }

   @Override
   public void shutdown() {
      resMgr.shutdown();
   }

   /**
    * Does no work; a normal return shows the object is reachable, while a transport failure
    * appears to the caller as RemoteException.
    */
   @Override
   public void ping() throws RemoteException {
   }
   
   @Override
   public Boolean reloadConfiguration() {
      return resMgr.reloadConfiguration();
   }

   @Override
   public boolean checkDBConnection() throws RemoteException {
      return resMgr.checkDBConnection();
   }

   @Override
   public void discard() throws RemoteException {
      resMgr.discard();
   }

   @Override
   public boolean isSuspended() throws RemoteException {
      return resMgr.isSuspended();
   }

   @Override
   public void nodeDown(String node) throws RemoteException {
      resMgr.nodeDown(node);
   }

   @Override
   public void nodeUp(String node) throws RemoteException {
      resMgr.nodeUp(node);
   }

   @Override
   public void resume(boolean sendNotification, boolean enqueueSuspensionLog) throws RemoteException {
      resMgr.resume(sendNotification, enqueueSuspensionLog);
   }

   @Override
   public void suspend(boolean enqueueSuspensionLog) throws RemoteException {
      resMgr.suspend(enqueueSuspensionLog);
   }

   @Override
   public void waitTillAllThreadsAreCompleted() throws RemoteException {
      resMgr.waitTillAllThreadsAreCompleted();
   }

   @Override
   public void takeover(String node) throws RemoteException {
      resMgr.takeover(node);
   }

   @Override
   public void lockReleaseNotification(ResourceLockBean lock, String jobId, String threadId, int jobIdentificationLegacyFlag) throws RemoteException, RMConnectivityException,
         RMLockNotFoundException, RMSuspendedException,
         RMThreadNotFoundException, SQLException {
      // Lock and thread exceptions from the kernel, including SQLException, propagate to the
      // remote caller unchanged.
      resMgr.lockReleaseNotification(lock, jobId, threadId, jobIdentificationLegacyFlag);
   }

   @Override
   public boolean changePriority(long threadId, int newPriority) throws RemoteException, SQLException {
      return resMgr.changePriority(threadId, newPriority);
   }

   @Override
   public int killJob(long jobId) throws RemoteException {
      return resMgr.killJob(jobId);
   }

   /**
    * The pool methods from here on forward to the kernel with the same argument, and its pooling
    * exceptions reach the caller unchanged.
    */
   @Override
   public void createPool(PoolConfigurationDescriptor poolConfigurationDescriptor) throws PoolRunningException, PoolAlreadyCreatedException, PoolingException, RMConnectivityException {
      resMgr.createPool(poolConfigurationDescriptor);
   }

   @Override
   public void deletePool(PoolID poolID) throws PoolRunningException, PoolNotCreatedException, PoolingException, RMConnectivityException {
      resMgr.deletePool(poolID);
   }

   @Override
   public void enablePool(PoolID poolID) throws PoolNotCreatedException, PoolingException, RMConnectivityException {
      resMgr.enablePool(poolID);
   }

   @Override
   public void disablePool(PoolID poolID) throws PoolNotCreatedException, PoolingException, RMConnectivityException {
      resMgr.disablePool(poolID);
   }

   @Override
   public List<PoolInstanceInfo> getRunningPoolsInfo(List<PoolID> poolIDs) {
      return resMgr.getRunningPoolsInfo(poolIDs);
   }

   @Override
   public void setPoolConfiguration(PoolConfigurationDescriptor poolConfigurationDescriptor) throws PoolIllegalConfigurationChangeException, PoolInvalidConfigurationException, PoolNotFoundException {
      resMgr.setPoolConfiguration(poolConfigurationDescriptor);
   }

   @Override
   public void killPool(PoolID poolID) throws RemoteObjectException, PoolNotFoundException {
      resMgr.killPool(poolID);
   }

   @Override
   public void registerPool(PoolConfigurationDescriptor poolConfigurationDescriptor) throws RemoteObjectException, PoolInvalidConfigurationException, RMConnectivityException, PoolingException {
      // Registration maps to the kernel's register method; unregisterPool below maps to
      // unregister.
      resMgr.register(poolConfigurationDescriptor);
   }

   @Override
   public void resumePool(PoolID poolID, String reason) throws PoolClosedException, PoolNotFoundException {
      resMgr.resumePool(poolID, reason);
   }

   @Override
   public void stopPool(PoolID poolID) throws RemoteObjectException, PoolNotFoundException {
      resMgr.stopPool(poolID);
   }

   @Override
   public void suspendPool(PoolID poolID, String reason) throws PoolClosedException, PoolNotFoundException {
      resMgr.suspendPool(poolID, reason);
   }

   @Override
   public void unregisterPool(PoolID poolID) throws PoolRunningException, PoolNotFoundException, RMConnectivityException, PoolingException {
      resMgr.unregister(poolID);
   }

   @Override
   public void updatePool(PoolConfigurationDescriptor poolConfigurationDescriptor) throws PoolNotCreatedException, PoolingException, RMConnectivityException {
      resMgr.updatePool(poolConfigurationDescriptor);
   }
}
