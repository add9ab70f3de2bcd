/*
 * Adapts a Logger to the SimpleLogger interface: each level method forwards its message to
 * logger.enqueue with the tag "RMServer" and the same fixed trailing arguments, and the methods
 * differ only in the first integer they pass.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.log.SimpleLogger;

/**
 * A SimpleLogging implementation that delegates to another one
 * based on com.hp.ov.activator.log.Logger. 
 */
public class ResMgrLoggerSimpleLogger implements SimpleLogger {

    private Logger logger;
    
    public ResMgrLoggerSimpleLogger(Logger logger) {
        // Rejecting null here means the level methods never have to check the logger.
        if (logger == null) {
            throw new NullPointerException("LoggerSimpleLogger.LoggerSimpleLogger: logger");
        }
        this.logger = logger;
    }

    public void debug(String msg) {
        logger.enqueue(3, 0, "RMServer", -1, null, msg);
    }

    public void debug2(String msg) {
        logger.enqueue(4, 0, "RMServer", -1, null, msg);
    }

    public void error(String msg) {
        logger.enqueue(0, 0, "RMServer", -1, null, msg);
    }

    public void info(String msg) {
        logger.enqueue(2, 0, "RMServer", -1, null, msg);
    }

    public void warning(String msg) {
        logger.enqueue(1, 0, "RMServer", -1, null, msg);
    }

}
