package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

/**
 * PAR context logger implements the SimpleLogger interface, redirecting output
 * to a PARContext object. This allows non-PAR components to utilize the
 * PAR logging facility.
 */
public class PARContextLogger implements SimpleLogger
{
	/* PAR context for this logger */
	private PARContext context = null;

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// PARContextLogger
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs a PARContextLogger
	 * @param context PAR context to redirect output
	 */
	public PARContextLogger(PARContext context)
	{
		super();

		// A null context is refused here, so every later log call can forward to it without a
		// check.
		if(null == context)
		{
			throw new IllegalArgumentException(MsgHandler.getString("27", "PARContextLogger constructor requires a PARContext."));
		}

		// save reference to PAR context
		this.context = context;
	}

	/* @see com.hp.ov.activator.log.SimpleLogger#error(java.lang.String) */
	@Override
	public void error(String message)
	{
		// Each level maps one-to-one onto the PARContext method of the same name; debug2 does
		// likewise.
		this.context.logError(message);
	}

	/* @see com.hp.ov.activator.log.SimpleLogger#warning(java.lang.String) */
	@Override
	public void warning(String message)
	{
		this.context.logWarning(message);
	}

	/* @see com.hp.ov.activator.log.SimpleLogger#info(java.lang.String) */
	@Override
	public void info(String message)
	{
		this.context.logInfo(message);
	}

	/* @see com.hp.ov.activator.log.SimpleLogger#debug(java.lang.String) */
	@Override
	public void debug(String message)
	{
		this.context.logDebug(message);
	}

	public void debug2(String message)
	{
		this.context.logDebug2(message);
	}

}
