/*
 * Returns an immutable descriptor unchanged and copies any other into a new one, reading each
 * value once; a null descriptor fails with NullPointerException.
 */
package com.hp.ov.activator.resmgr;

/**
 * Turns any execution descriptor into an immutable one.
 */
public class ImmutableExecutionDescriptorFactory
{
    public ImmutableExecutionDescriptor getImmutableExecutionDescriptor(ExecutionDescriptor descriptor)
    {
        if (descriptor instanceof ImmutableExecutionDescriptor)
            return (ImmutableExecutionDescriptor) descriptor;
        return new ImmutableExecutionDescriptor(descriptor.getMajorCode(), descriptor.getDescription());
    }
}
