package com.hp.ov.activator.resmgr.utils;

import com.hp.ov.activator.util.ActivatorUtils;

/**
 * Helpers of the resource manager.
 */
public class ResMgrUtils
{
    public static String getHostName()
    {
        return ActivatorUtils.getHostName();
    }
}
