/*
 * Management interface of the resource manager's service: getter and setter pairs for the
 * properties file, deploy and activator directories, and the SSH user name and identity.
 */
package com.hp.ov.activator.resmgr.kernel;

/**
 * The attributes of the resource manager's service.
 */
public interface RMServerMBean
{
    public String getPropertiesFile();

    public void setPropertiesFile(String file);

    public void setJbossDeployDirectory(String dir);

    public String getJbossDeployDirectory();

    public void setActivatorDirConfig(String dir);

    public String getActivatorDirConfig();

    public void setActivatorDirVar(String dir);

    public String getActivatorDirVar();

    /**
     * A pair separate from JbossDeployDirectory above, with its own getter and setter.
     */
    public void setJbossDeployDir(String dir);

    public String getJbossDeployDir();

    public void setActivatorSSHUsername(String identity);

    public String getActivatorSSHUsername();

    public void setActivatorSSHIdentity(String identity);

    public String getActivatorSSHIdentity();
}
