/*
 * Names a pool and can key maps: equality and hash depend only on the name, a null name equals
 * only another null name and hashes to 0, and toString gives the name itself.
 */
package com.hp.ov.activator.pooling.data;

import java.io.Serializable;

/**
 * Identifies a pool by its name.
 */
public class PoolID implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    public PoolID(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof PoolID && (name == null ? ((PoolID) other).name == null : name.equals(((PoolID) other).name));
    }

    @Override
    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
