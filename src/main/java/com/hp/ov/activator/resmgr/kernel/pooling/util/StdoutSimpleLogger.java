/*
 * Writes each log message to standard output as one line prefixed by a bracketed level label,
 * including errors and warnings.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

/**
 * Simple logger class printing on stdout.
 */
public class StdoutSimpleLogger implements SimpleLogger
{
	/** Labels to differentiate error levels. */
	private final static String ERROR = MsgHandler.getString("538", "ERROR");
	/**
	 * Resolved once at class initialization and shared by all instances.
	 */
	private final static String DEBUG = MsgHandler.getString("539", "DEBUG");
	private final static String DEBUG2 = MsgHandler.getString("540", "DEBUG2");
	private final static String INFO = MsgHandler.getString("541", "INFO");
	private final static String WARNING = MsgHandler.getString("542", "WARN");

	@Override
	public void error(String msg)
	{
		// For example, error("disk full") prints [ERROR] disk full when the label resolves to
		// ERROR.
		System.out.println("[" + ERROR + "] " + msg);
	}

	@Override
	public void warning(String msg)
	{
		System.out.println("[" + WARNING + "] " + msg);
	}

	@Override
	public void info(String msg)
	{
		System.out.println("[" + INFO + "] " + msg);
	}

	@Override
	public void debug(String msg)
	{
		System.out.println("[" + DEBUG + "] " + msg);
	}

	/**
	 * Logs at debug level 2
	 * @param msg The message to log
	 */
	public void debug2(String msg)
	{
		// No level filtering happens here: every call prints, whatever its level.
		System.out.println("[" + DEBUG2 + "] " + msg);
	}

}
