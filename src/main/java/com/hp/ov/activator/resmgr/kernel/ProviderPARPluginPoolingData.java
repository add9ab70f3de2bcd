package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;

/**
 * Gives the pool manager the class loader, default connection factory and context of a PAR.
 */
public class ProviderPARPluginPoolingData
{
    public ProviderPARPluginPoolingData(DeploymentAdapter adapter)
    {
    }
}
