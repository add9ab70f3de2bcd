package com.hp.ov.activator.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A Logger whose entries carry the time in a configured format, a SimpleDateFormat pattern.
 */
public class HPIALogger extends Logger
{
    private SimpleDateFormat dateTimeFormat;

    public void setDateTimeFormat(String pattern)
    {
        this.dateTimeFormat = new SimpleDateFormat(pattern);
    }

    @Override
    protected String formatTime(Date time)
    {
        if (dateTimeFormat == null)
            return super.formatTime(time);
        synchronized (dateTimeFormat)
        {
            return dateTimeFormat.format(time);
        }
    }
}
