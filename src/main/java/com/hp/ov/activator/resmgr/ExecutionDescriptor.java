package com.hp.ov.activator.resmgr;

/**
 * The outcome of one leg of an atomic task. A major code of 0 means success.
 */
public interface ExecutionDescriptor
{
    public int getMajorCode();

    public String getDescription();
}
