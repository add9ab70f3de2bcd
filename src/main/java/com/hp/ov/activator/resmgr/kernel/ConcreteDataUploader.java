package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.par.DataUploader;

import java.util.LinkedHashMap;

/**
 * Keeps the data an atomic task uploads, in the order uploaded.
 */
public class ConcreteDataUploader implements DataUploader
{
    private final LinkedHashMap<String, String> uploadedData = new LinkedHashMap<String, String>();

    @Override
    public void upload(String name, String value)
    {
        uploadedData.put(name, value);
    }

    public LinkedHashMap<String, String> getUploadedData()
    {
        return uploadedData;
    }
}
