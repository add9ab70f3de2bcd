/*
 * Forwards each SimpleLogger message unchanged to the PARContext log method of the same level.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.par.PARContext;

public class PARContextSimpleLogger implements SimpleLogger
{

	/**
	 * Not null-checked, so a null context fails with NullPointerException only at the first log
	 * call.
	 */
	private PARContext context;

	public PARContextSimpleLogger(PARContext context)
	{
		this.context = context;
	}

	@Override
	public void debug(String message)
	{
		context.logDebug(message);
	}

	public void debug2(String message)
	{
		context.logDebug2(message);
	}

	@Override
	public void error(String message)
	{
		context.logError(message);
	}

	@Override
	public void info(String message)
	{
		context.logInfo(message);
	}

	@Override
	public void warning(String message)
	{
		context.logWarning(message);
	}
}
