package com.hp.ov.activator.log;

/**
 * A logger with one method per level.
 */
public interface SimpleLogger
{
    public void error(String message);

    public void warning(String message);

    public void info(String message);

    public void debug(String message);
}
