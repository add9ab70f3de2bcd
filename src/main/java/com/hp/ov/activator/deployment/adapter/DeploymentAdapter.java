/*
 * Loads each chosen jar of the par subdirectory through a URLClassLoader of its own and records it
 * as a PARContext with its default connection factory and logger. The contexts stay in pars in
 * load order; the lookups walk that list and the first match wins, and setPoolManager passes the
 * pool manager on to every context.
 */
package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.par.AtomicTask;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the PARs, the plug-in archives in &lt;var&gt;/par/*.jar, each with its own class loader.
 * A PAR named name-version.jar is the PAR "name"; with versioning on, of several versions of one
 * name only the highest is loaded.
 */
public class DeploymentAdapter
{
    /**
     * The greedy first group leaves only the last hyphen-digits run as the version, e.g.
     * "my-par-2.10" gives "my-par" and "2.10".
     */
    private static final Pattern VERSIONED = Pattern.compile("(.+)-(\\d+(\\.\\d+)*)");
    private static final String CONNECTION_FACTORY_SERVICE = "META-INF/services/com.hp.ov.activator.resmgr.pooling.ConnectionFactory";

    private final List<PARContext> pars = new ArrayList<PARContext>();

    public DeploymentAdapter(File varDirectory, Logger log, boolean remoteDeployment, boolean versioning, ScriptDeployerFactory deployerFactory, HashMap<String, Logger> pluginLoggers) throws Exception
    {
        // listFiles gives null for a missing or unreadable directory; then no PAR is loaded.
        File[] jars = new File(varDirectory, "par").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null)
            jars = new File[0];
        // Sorting fixes the load order, and so which of two matching PARs a lookup finds.
        Arrays.sort(jars);
        // Keyed by PAR name when versioning applies, else by base name; replacing a lower version
        // keeps the first one's position in the order.
        Map<String, File> chosen = new LinkedHashMap<String, File>();
        Map<String, String> versions = new HashMap<String, String>();
        for (File jar : jars)
        {
            String base = jar.getName().substring(0, jar.getName().length() - 4);
            Matcher matcher = VERSIONED.matcher(base);
            if (versioning && matcher.matches())
            {
                String name = matcher.group(1);
                // Sorting puts a-1.10.jar before a-1.9.jar, so this check decides:
                // compareVersions("1.9", "1.10") is -1 and a-1.9.jar is skipped.
                if (!versions.containsKey(name) || compareVersions(matcher.group(2), versions.get(name)) > 0)
                {
                    versions.put(name, matcher.group(2));
                    chosen.put(name, jar);
                }
            }
            else
            {
                chosen.put(base, jar);
            }
        }
        for (File jar : chosen.values())
        {
            String base = jar.getName().substring(0, jar.getName().length() - 4);
            Matcher matcher = VERSIONED.matcher(base);
            // The version is dropped even with versioning off, so each version of a PAR is then
            // loaded under one name and getPARContext returns the first.
            String name = matcher.matches() ? matcher.group(1) : base;
            // With parent-first delegation, classes visible to this class's own loader are not
            // taken from the jar.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, DeploymentAdapter.class.getClassLoader());
            String defaultFactory = null;
            // findResource searches this jar only, not the parent, so each PAR yields just its own
            // service file; the loop below keeps its first non-blank line that does not start with
            // #.
            URL service = loader.findResource(CONNECTION_FACTORY_SERVICE);
            if (service != null)
            {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(service.openStream(), StandardCharsets.UTF_8)))
                {
                    for (String line = reader.readLine(); line != null && defaultFactory == null; line = reader.readLine())
                    {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#"))
                            defaultFactory = line;
                    }
                }
            }
            // A logger registered under the PAR name wins; otherwise the main log is shared.
            Logger parLog = pluginLoggers != null && pluginLoggers.containsKey(name) ? pluginLoggers.get(name) : log;
            pars.add(new PARContext(name, loader, defaultFactory, parLog));
            log.enqueueAll(2, 0, "DeploymentAdapter", -1, null, MessageFormat.format(MsgHandler.getString("630", "PAR {0} loaded from {1}"), name, jar.getName()));
        }
    }

    /**
     * Compares dotted version numbers, e.g. 1.10 &gt; 1.9.
     */
    static int compareVersions(String a, String b)
    {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++)
        {
            // Missing parts count as 0, so "1" equals "1.0"; a part beyond the range of long
            // throws NumberFormatException.
            long partA = i < partsA.length ? Long.parseLong(partsA[i]) : 0;
            long partB = i < partsB.length ? Long.parseLong(partsB[i]) : 0;
            if (partA != partB)
                return partA < partB ? -1 : 1;
        }
        return 0;
    }

    /**
     * @return the context of the PAR whose own classes hold the atomic task of that service, or
     * null
     */
    public PARContext getAtomicTaskContext(String serviceName)
    {
        for (PARContext par : pars)
        {
            try
            {
                // initialize false loads the class without running its static initializers.
                Class<?> task = Class.forName(serviceName, false, par.getClassLoader());
                // Requiring the PAR's own loader skips classes reached through the parent, which
                // any PAR would find.
                if (task.getClassLoader() == par.getClassLoader() && AtomicTask.class.isAssignableFrom(task))
                    return par;
            }
            catch (ClassNotFoundException e)
            {
                // not in this PAR
            }
        }
        return null;
    }

    /**
     * Hands the pools that run on this node to the PARs' atomic tasks.
     */
    public void setPoolManager(PoolManager poolManager)
    {
        for (PARContext par : pars)
            par.setPoolManager(poolManager);
    }

    /**
     * @return the context of the named PAR, or null
     */
    public PARContext getPARContext(String parName)
    {
        for (PARContext par : pars)
        {
            if (par.getName().equals(parName))
                return par;
        }
        return null;
    }
}
