package com.hp.ov.activator.resmgr.tools;

import java.io.PrintStream;

/**
 * A print stream that puts its type before each printed line, e.g. "[error] message", when it has
 * one.
 */
public class RMPrintStream extends PrintStream
{
    private volatile String type;

    public RMPrintStream(PrintStream out, String type)
    {
        super(out, true);
        this.type = type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @Override
    public void println(String line)
    {
        String prefix = type;
        super.println(prefix == null ? line : "[" + prefix + "] " + line);
    }

    @Override
    public void println(Object line)
    {
        println(String.valueOf(line));
    }
}
