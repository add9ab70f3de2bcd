package com.hp.ov.activator.resmgr.par;

/**
 * Receives the name/value results of an atomic task.
 */
public interface DataUploader
{
    public void upload(String name, String value);
}
