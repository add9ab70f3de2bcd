/*
 * Holds the DO leg's result in final fields set once by the constructor; the descriptor comes in
 * its immutable, serializable form, while the map and exception are stored as given.
 */
package com.hp.ov.activator.resmgr;

import java.util.Map;

public class ConcreteActivationResult implements ActivationResult
{
    private static final long serialVersionUID = 1L;

    private final ImmutableExecutionDescriptor descriptor;
    private final Map<String, String> uploadedData;
    private final Exception exception;

    public ConcreteActivationResult(ImmutableExecutionDescriptor descriptor, Map<String, String> uploadedData, Exception exception)
    {
        this.descriptor = descriptor;
        this.uploadedData = uploadedData;
        this.exception = exception;
    }

    @Override
    public ExecutionDescriptor getExecutionDescriptor()
    {
        return descriptor;
    }

    @Override
    public Map<String, String> getUploadedData()
    {
        return uploadedData;
    }

    @Override
    public Exception getException()
    {
        return exception;
    }

    @Override
    public String toString()
    {
        // Appends the exception only when there is one, e.g. "0: done {k=v}" for a HashMap with
        // one entry.
        return descriptor + " " + uploadedData + (exception == null ? "" : " " + exception);
    }
}
