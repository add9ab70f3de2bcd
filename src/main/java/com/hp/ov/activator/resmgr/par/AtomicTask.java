package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;

/**
 * The contract of a plug-in's atomic task. The service name of a task is its class name.
 */
public interface AtomicTask
{
    public static final int DO = 0;
    public static final int UNDO = 1;

    /**
     * Runs one leg of the task.
     *
     * @param leg DO or UNDO
     * @param args the task's arguments
     * @param context the context of the PAR that holds the task
     * @param uploader receives the task's results
     * @return the outcome; a major code of 0 means success
     */
    public ExecutionDescriptor execute(int leg, String[] args, PARContext context, DataUploader uploader) throws Exception;
}
