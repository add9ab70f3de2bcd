package com.hp.ov.activator.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The resource manager's log. Entries are queued by enqueue and written by a thread that start()
 * runs, as text lines "time LEVEL machine module source [xid] message", to
 * &lt;directory&gt;/&lt;module or plug-in name&gt;_&lt;n&gt;.log. After maxEntries entries the next
 * file is begun, and only the newest maxFiles files are kept; 0 means no limit.
 * Levels: 0 error, 1 warning, 2 info, 3 debug, 4 debug2.
 */
public class Logger
{
    private static final String[] LEVEL_NAMES = {"ERROR", "WARNING", "INFO", "DEBUG", "DEBUG2"};

    private File directory = new File(".");
    private volatile int level = 2;
    private String module;
    private int maxEntries;
    private String machine = "";
    private int maxFiles;
    private String pluginName;
    private String nameSpace;

    private final Queue<String> queue = new ConcurrentLinkedQueue<String>();
    private final SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private PrintWriter out;
    private int fileNumber;
    private int entries;

    public void setDirectory(File directory)
    {
        this.directory = directory;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    public void setModule(String module)
    {
        this.module = module;
    }

    public void setMaxEntries(int maxEntries)
    {
        this.maxEntries = maxEntries;
    }

    public void setMachine(InetAddress machine)
    {
        this.machine = machine.getHostName();
    }

    public void setMaxFiles(int maxFiles)
    {
        this.maxFiles = maxFiles;
    }

    public void setPluginName(String pluginName)
    {
        this.pluginName = pluginName;
    }

    public void setNameSpace(String nameSpace)
    {
        this.nameSpace = nameSpace;
    }

    /**
     * Starts the writer thread. Files are numbered on from the highest one already in the
     * directory.
     */
    public void start()
    {
        directory.mkdirs();
        String[] names = directory.list();
        if (names != null)
        {
            for (String name : names)
            {
                if (name.startsWith(getFileName() + "_") && name.endsWith(".log"))
                {
                    try
                    {
                        fileNumber = Math.max(fileNumber, Integer.parseInt(name.substring(getFileName().length() + 1, name.length() - 4)));
                    }
                    catch (NumberFormatException e)
                    {
                        // not one of this log's files
                    }
                }
            }
        }
        Thread writer = new Thread("log writer " + getFileName())
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (Logger.this)
                    {
                        while (true)
                        {
                            while (queue.isEmpty())
                                Logger.this.wait();
                            flush();
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // the program ends
                }
            }
        };
        writer.setDaemon(true);
        writer.start();
    }

    /**
     * Logs the message when its level is not above the configured one.
     */
    public void enqueue(int level, int type, String source, int code, String xid, String message)
    {
        if (level <= this.level)
            enqueueAll(level, type, source, code, xid, message);
    }

    /**
     * Logs the message whatever the configured level.
     */
    public void enqueueAll(int level, int type, String source, int code, String xid, String message)
    {
        String levelName = level >= 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : String.valueOf(level);
        queue.add(formatTime(new Date()) + " " + levelName + " " + machine + " " + getModuleName() + " " + source + " [" + (xid == null ? "" : xid) + "] " + message);
        synchronized (this)
        {
            notifyAll();
        }
    }

    /**
     * Writes every queued entry to the file now.
     */
    public synchronized void flush()
    {
        String line;
        while ((line = queue.poll()) != null)
            write(line);
        if (out != null)
            out.flush();
    }

    protected String formatTime(Date time)
    {
        synchronized (defaultFormat)
        {
            return defaultFormat.format(time);
        }
    }

    private String getFileName()
    {
        return pluginName != null ? pluginName : module;
    }

    private String getModuleName()
    {
        if (module != null)
            return module;
        return nameSpace == null || nameSpace.length() == 0 ? pluginName : nameSpace + "." + pluginName;
    }

    private void write(String line)
    {
        try
        {
            if (out == null || (maxEntries > 0 && entries >= maxEntries))
                nextFile();
            out.println(line);
            entries++;
        }
        catch (IOException e)
        {
            System.err.println(line);
        }
    }

    private void nextFile() throws IOException
    {
        if (out != null)
            out.close();
        fileNumber++;
        entries = 0;
        out = new PrintWriter(new FileWriter(new File(directory, getFileName() + "_" + fileNumber + ".log")));
        if (maxFiles > 0)
            new File(directory, getFileName() + "_" + (fileNumber - maxFiles) + ".log").delete();
    }
}
