/*
 * Parses resmgr.xml with the standard DOM parser into one immutable-by-convention settings object
 * whose getters the rest of the kernel reads. getConfiguration walks the root's direct children
 * through section, text and mandatory: mandatory values throw a localized exception when absent or
 * empty, and optional ones stay null. Deployer and Database sections are turned into name-to-value
 * maps from their Param children. As a side effect it replaces the static plug-in logger map and
 * its flag, which any caller, including a configuration reload, therefore changes for the whole
 * process.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The settings of resmgr.xml. The root element holds Port, VarDirectory, CacheExpiration,
 * PluginMonitorPollInterval, EnableVersioning, SaveOldTransactions and the sections Log, PluginLog
 * (any number, one per plug-in), Deployer, Database and Pooling; a section's parameters are
 * Param elements with a name attribute.
 */
public class RMConfiguration
{
    /**
     * True only when the last successful getConfiguration found at least one PluginLog element.
     */
    private static boolean pluginLogConfigured;
    /**
     * Plug-in name to logger settings, shared by every caller and replaced as a whole by each
     * successful read.
     */
    private static HashMap<String, PluginLoggerBean> pluginLogger = new HashMap<String, PluginLoggerBean>();

    private int port;
    private String varDirectory;
    private String cacheExpiration;
    private String pluginMonitorPollInterval;
    private boolean enableVersioning;
    private boolean saveOldTransactions;
    private String logClassName;
    private String logDirectory;
    private int logLevel;
    private int logMaxEntries;
    private int logMaxFiles;
    private String logDateTimeFormat;
    private boolean enableRemoteDeployment;
    private String deployer;
    private HashMap<String, String> deployerParams;
    private String databaseClassName;
    private HashMap<String, String> databaseParams;
    private PMConfiguration pmConfiguration = new PMConfiguration();

    /**
     * Reads the file; the plug-in loggers it configures become the ones getPluginLogger returns.
     */
    public static RMConfiguration getConfiguration(File file) throws Exception
    {
        // Parse errors from a malformed file propagate to the caller as the parser's own
        // exceptions.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        RMConfiguration config = new RMConfiguration();
        // Port is mandatory and must be a decimal integer; a value such as "80a" makes parseInt
        // throw NumberFormatException.
        config.port = Integer.parseInt(mandatory(root, "Port"));
        config.varDirectory = mandatory(root, "VarDirectory");
        // Optional values are null when their element is absent, and the empty string when the
        // element is present but blank.
        config.cacheExpiration = text(root, "CacheExpiration");
        config.pluginMonitorPollInterval = text(root, "PluginMonitorPollInterval");
        // Boolean.parseBoolean gives true only for "true" in any case; an absent element or any
        // other text gives false.
        config.enableVersioning = Boolean.parseBoolean(text(root, "EnableVersioning"));
        config.saveOldTransactions = Boolean.parseBoolean(text(root, "SaveOldTransactions"));

        // When the Log section is absent, section returns null and the first mandatory call below
        // throws naming Class.
        Element log = section(root, "Log");
        config.logClassName = mandatory(log, "Class");
        config.logDirectory = mandatory(log, "Directory");
        config.logLevel = Integer.parseInt(mandatory(log, "Level"));
        config.logMaxEntries = Integer.parseInt(mandatory(log, "MaxEntries"));
        config.logMaxFiles = Integer.parseInt(mandatory(log, "MaxFiles"));
        config.logDateTimeFormat = text(log, "DateTimeFormat");

        // Built apart from the static map so a failure part way leaves the loggers of the previous
        // read in place.
        HashMap<String, PluginLoggerBean> plugins = new HashMap<String, PluginLoggerBean>();
        // Unlike section, getElementsByTagName matches PluginLog elements at any depth, not only
        // direct children of the root.
        NodeList pluginLogs = root.getElementsByTagName("PluginLog");
        for (int i = 0; i < pluginLogs.getLength(); i++)
        {
            Element pluginLog = (Element) pluginLogs.item(i);
            PluginLoggerBean bean = new PluginLoggerBean();
            bean.setName(mandatory(pluginLog, "Name"));
            // NameSpace is set only when present, so an absent element leaves the bean's own
            // default instead of null.
            if (text(pluginLog, "NameSpace") != null)
                bean.setNameSpace(text(pluginLog, "NameSpace"));
            bean.setDirectory(mandatory(pluginLog, "Directory"));
            bean.setDebugLevel(Integer.parseInt(mandatory(pluginLog, "Level")));
            bean.setLogSize(Integer.parseInt(mandatory(pluginLog, "MaxEntries")));
            bean.setLogMaxFiles(Integer.parseInt(mandatory(pluginLog, "MaxFiles")));
            bean.setLogDateTimeFormat(text(pluginLog, "DateTimeFormat"));
            // Two PluginLog entries with the same Name keep only the later one.
            plugins.put(bean.getName(), bean);
        }

        // Without a Deployer section remote deployment is off, the class is null and the parameter
        // map is empty.
        Element deployerSection = section(root, "Deployer");
        config.enableRemoteDeployment = Boolean.parseBoolean(text(deployerSection, "Enabled"));
        config.deployer = text(deployerSection, "Class");
        config.deployerParams = params(deployerSection);

        Element database = section(root, "Database");
        config.databaseClassName = mandatory(database, "Class");
        config.databaseParams = params(database);

        // Without a Pooling section every pooling setter receives null.
        Element pooling = section(root, "Pooling");
        config.pmConfiguration.setRedirectionRetrySleep(text(pooling, "RedirectionRetrySleep"));
        config.pmConfiguration.setConnProvDefaultInitTOut(text(pooling, "DefaultSubPoolInitTimeout"));
        config.pmConfiguration.setConnProvDefaultCreationTOut(text(pooling, "DefaultSubPoolCreationTimeout"));
        config.pmConfiguration.setConnProvDefaultVerificationTOut(text(pooling, "DefaultSubPoolVerificationTimeout"));
        config.pmConfiguration.setConnProvDefaultCleanDestructionTOut(text(pooling, "DefaultSubPoolCleanDestructionTimeout"));
        config.pmConfiguration.setConnProvDefaultForcedDestructionTOut(text(pooling, "DefaultSubPoolForcedDestructionTimeout"));
        config.pmConfiguration.setConnProvDefaultCleanupDelay(text(pooling, "DefaultSubPoolCleanupDelay"));

        // The static state is swapped only here, after every mandatory value has been read without
        // error.
        pluginLogger = plugins;
        pluginLogConfigured = !plugins.isEmpty();
        return config;
    }

    /**
     * The first child element of that name, or null.
     */
    private static Element section(Element parent, String name)
    {
        // A null parent makes every lookup below it answer null instead of failing.
        if (parent == null)
            return null;
        // Only direct children are searched, and the first element with that name wins; later
        // duplicates are ignored.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && node.getNodeName().equals(name))
                return (Element) node;
        }
        return null;
    }

    private static String text(Element parent, String name)
    {
        Element element = section(parent, name);
        // The text content includes that of nested elements and is trimmed, so "  8080 " becomes
        // "8080".
        return element == null ? null : element.getTextContent().trim();
    }

    private static String mandatory(Element parent, String name) throws Exception
    {
        String value = text(parent, name);
        // A blank element counts as missing, so mandatory never returns an empty string.
        if (value == null || value.length() == 0)
            throw new Exception(MessageFormat.format(MsgHandler.getString("600", "The configuration lacks {0}."), name));
        return value;
    }

    private static HashMap<String, String> params(Element parent)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        if (parent == null)
            return params;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            // Each Param's text is trimmed; a repeated name keeps the last value.
            if (node instanceof Element && node.getNodeName().equals("Param"))
                params.put(((Element) node).getAttribute("name"), node.getTextContent().trim());
        }
        return params;
    }

    public static boolean getPluginLogConfigured()
    {
        return pluginLogConfigured;
    }

    public static HashMap<String, PluginLoggerBean> getPluginLogger()
    {
        return pluginLogger;
    }

    public int getPort()
    {
        return port;
    }

    public String getVarDirectory()
    {
        return varDirectory;
    }

    public String getCacheExpiration()
    {
        return cacheExpiration;
    }

    public String getPluginMonitorPollInterval()
    {
        return pluginMonitorPollInterval;
    }

    public boolean isEnableVersioning()
    {
        return enableVersioning;
    }

    public boolean isSaveOldTransactions()
    {
        return saveOldTransactions;
    }

    public String getLogClassName()
    {
        return logClassName;
    }

    public String getLogDirectory()
    {
        return logDirectory;
    }

    public int getLogLevel()
    {
        return logLevel;
    }

    public int getLogMaxEntries()
    {
        return logMaxEntries;
    }

    public int getLogMaxFiles()
    {
        return logMaxFiles;
    }

    public String getLogDateTimeFormat()
    {
        return logDateTimeFormat;
    }

    public boolean isEnableRemoteDeployment()
    {
        return enableRemoteDeployment;
    }

    public String getDeployer()
    {
        return deployer;
    }

    /**
     * The live map is returned, so changes by the caller are seen by every later reader.
     */
    public HashMap<String, String> getDeployerParams()
    {
        return deployerParams;
    }

    public String getDatabaseClassName()
    {
        return databaseClassName;
    }

    public HashMap<String, String> getDatabaseParams()
    {
        return databaseParams;
    }

    public PMConfiguration getPMConfiguration()
    {
        return pmConfiguration;
    }
}
