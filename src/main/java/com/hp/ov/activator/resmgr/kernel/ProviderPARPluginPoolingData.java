package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.resmgr.par.PARContext;

/**
 * Gives the pool manager the context of a PAR, the plug-in whose connection factories a pool uses:
 * through it the PAR's class loader and default connection factory.
 */
public class ProviderPARPluginPoolingData
{
    private final DeploymentAdapter adapter;

    public ProviderPARPluginPoolingData(DeploymentAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * @return the context of the deployed PAR of that name, or null
     */
    public PARContext getPARContext(String parName)
    {
        return adapter.getPARContext(parName);
    }
}
