package com.hp.ov.activator.deployment;

import com.hp.ov.activator.util.AttributeTable;

/**
 * The extension point for remote script and file deployment, named in the configuration when it is
 * enabled. None ships with the resource manager.
 */
public interface ScriptDeployerFactory
{
    public void init(AttributeTable parameters) throws Exception;
}
