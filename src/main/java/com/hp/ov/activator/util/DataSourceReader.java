/*
 * Finds the datasource with a given JNDI name in the application server's *-ds.xml files and
 * splits its thin connection URL into host, port and SID, keeping its driver class too. The static
 * factory does all the work: it picks the deploy folder, parses each matching file in turn and
 * returns a filled reader for the first usable entry, or else throws. The getters only hand back
 * what the factory stored.
 */
package com.hp.ov.activator.util;

import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.File;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a data source's details from the application server's datasource files: the *-ds.xml
 * files of the deploy folder, in the plain form
 * <pre>
 * &lt;datasources&gt;
 *   &lt;local-tx-datasource&gt;
 *     &lt;jndi-name&gt;ResMgrDS&lt;/jndi-name&gt;
 *     &lt;connection-url&gt;jdbc:oracle:thin:@dbhost:1521:ORCL&lt;/connection-url&gt;
 *     &lt;driver-class&gt;oracle.jdbc.driver.OracleDriver&lt;/driver-class&gt;
 *     ...
 * </pre>
 */
public class DataSourceReader
{
    private static final String THIN_PREFIX = "jdbc:oracle:thin:@";

    private String dbHost;
    private String dbPort;
    private String dbName;
    private String dbDriver;

    /**
     * The deploy folder is the system property jboss.server.default.deploy, else
     * &lt;jbossHome&gt;/server/default/deploy.
     *
     * @throws Exception when no datasource of that JNDI name with a thin URL is found
     */
    public static DataSourceReader getDataSourceDetails(String jbossHome, String jndiName) throws Exception
    {
        String deploy = System.getProperty("jboss.server.default.deploy");
        File dir = deploy != null ? new File(deploy) : new File(jbossHome, "server/default/deploy");
        // listFiles gives null when the folder is missing or cannot be listed, and the loop
        // condition below turns that into no search at all, ending in the exception.
        File[] files = dir.listFiles((d, name) -> name.endsWith("-ds.xml"));
        for (int i = 0; files != null && i < files.length; i++)
        {
            NodeList names = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[i]).getElementsByTagName("jndi-name");
            for (int j = 0; j < names.getLength(); j++)
            {
                // Names are compared after trimming, so whitespace around the element text does
                // not matter, and the match is case-sensitive.
                if (!names.item(j).getTextContent().trim().equals(jndiName))
                    continue;
                Element datasource = (Element) names.item(j).getParentNode();
                String url = text(datasource, "connection-url");
                // For jdbc:oracle:thin:@dbhost:1521:ORCL the prefix is cut off and
                // dbhost:1521:ORCL splits into dbhost, 1521 and ORCL. A missing or non-thin URL
                // gives no parts.
                String[] parts = url == null || !url.startsWith(THIN_PREFIX) ? new String[0] : url.substring(THIN_PREFIX.length()).split(":");
                // A matching entry without exactly three parts stops the search of this file only.
                // Later files are still read.
                if (parts.length != 3)
                    break;
                DataSourceReader reader = new DataSourceReader();
                reader.dbHost = parts[0];
                reader.dbPort = parts[1];
                reader.dbName = parts[2];
                reader.dbDriver = text(datasource, "driver-class");
                return reader;
            }
        }
        throw new Exception(MessageFormat.format(MsgHandler.getString("750", "No datasource {0} with a URL {1}host:port:sid in the *-ds.xml files of {2}"), jndiName, THIN_PREFIX, dir));
    }

    private static String text(Element parent, String name)
    {
        NodeList nodes = parent.getElementsByTagName(name);
        // Returns the first element of that name anywhere below the datasource, trimmed, or null
        // when there is none. A datasource without driver-class therefore gives a null driver.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public String getDbHost()
    {
        return dbHost;
    }

    public String getDbPort()
    {
        return dbPort;
    }

    public String getDbName()
    {
        return dbName;
    }

    public String getDbDriver()
    {
        return dbDriver;
    }
}
