/*
 * Fixes a major code and description in final fields at construction, so later changes to a
 * descriptor it was copied from do not reach it; toString gives "code: description", e.g. "0:
 * done".
 */
package com.hp.ov.activator.resmgr;

import java.io.Serializable;

/**
 * An execution descriptor that cannot change and crosses RMI.
 */
public class ImmutableExecutionDescriptor implements ExecutionDescriptor, Serializable
{
    private static final long serialVersionUID = 1L;

    private final int majorCode;
    private final String description;

    public ImmutableExecutionDescriptor(int majorCode, String description)
    {
        this.majorCode = majorCode;
        this.description = description;
    }

    @Override
    public int getMajorCode()
    {
        return majorCode;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String toString()
    {
        return majorCode + ": " + description;
    }
}
