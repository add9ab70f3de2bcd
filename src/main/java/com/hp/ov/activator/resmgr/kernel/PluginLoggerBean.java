/*
 * Holds the settings of one plugin logger: namespace, name, debug level, directory, log size,
 * maximum number of log files and date-time format. Each setting has a getter and setter that
 * store and return the value exactly as given, with no checks or derived values.
 */
package com.hp.ov.activator.resmgr.kernel;

/**
 *  This class holds the settings of a plugin logger.
 *
 */
public class PluginLoggerBean {
    /**
     * String fields start as "" and number fields as 0 until they are set.
     */
    private String nameSpace = "";
    private String name = "";
    private int debugLevel = 0;
    private String directory = "";
    private int logSize = 0;
    private int logMaxFiles = 0;
    /**
     * This is the only field that starts as null rather than "" or 0, so readers must handle null
     * when it has not been set.
     */
    private String logDateTimeFormat = null;

	public String getNameSpace() {
		return nameSpace;
	}
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getDebugLevel() {
		return debugLevel;
	}
	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	public int getLogSize() {
		return logSize;
	}
	public void setLogSize(int logSize) {
		this.logSize = logSize;
	}
	
	public int getLogMaxFiles() {
		return logMaxFiles;
	}
	public void setLogMaxFiles(int logMaxFiles) {
		this.logMaxFiles = logMaxFiles;
	}
	
	public String getLogDateTimeFormat() {
		return logDateTimeFormat;
	}
	public void setLogDateTimeFormat(String logDateTimeFormat) {
		this.logDateTimeFormat = logDateTimeFormat;
	}
}
