package com.hp.ov.activator.resmgr.pooling;

/**
 * Marks an object that a plug-in's connection factory makes for a pool.
 */
public interface Connection
{
}
