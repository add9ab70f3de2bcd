package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.par.DataUploader;

/**
 * Drops the data of a leg that returns none, such as UNDO.
 */
public class NullDataUploader implements DataUploader
{
    private final int leg;

    public NullDataUploader(int leg)
    {
        this.leg = leg;
    }

    @Override
    public void upload(String name, String value)
    {
    }

    @Override
    public String toString()
    {
        return "NullDataUploader(leg " + leg + ")";
    }
}
