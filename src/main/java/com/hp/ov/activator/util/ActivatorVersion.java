package com.hp.ov.activator.util;

/**
 * The version of this build.
 */
public class ActivatorVersion
{
    private static final String DEVELOPMENT_VERSION = "development";

    /**
     * @return the Implementation-Version of the jar that holds this class, or "development" when it
     * runs from classes
     */
    public static String getVersion()
    {
        String version = ActivatorVersion.class.getPackage().getImplementationVersion();
        return version == null ? DEVELOPMENT_VERSION : version;
    }
}
