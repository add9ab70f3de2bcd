package com.hp.ov.activator.resmgr;

import java.io.Serializable;
import java.util.Map;

/**
 * What an atomic task's DO leg gives back to the caller: its descriptor, the data it uploaded and
 * the exception that failed the run, if any.
 */
public interface ActivationResult extends Serializable
{
    public ExecutionDescriptor getExecutionDescriptor();

    public Map<String, String> getUploadedData();

    public Exception getException();
}
