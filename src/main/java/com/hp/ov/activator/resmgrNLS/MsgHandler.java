package com.hp.ov.activator.resmgrNLS;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up user-facing texts by key in the bundle com.hp.ov.activator.resmgrNLS.Messages. When no
 * bundle is on the class path, or it lacks the key, the given default text is used.
 */
public class MsgHandler
{
    private static ResourceBundle bundle;

    static
    {
        try
        {
            bundle = ResourceBundle.getBundle("com.hp.ov.activator.resmgrNLS.Messages");
        }
        catch(MissingResourceException e)
        {
            bundle = null;
        }
    }

    public static String getString(String key, String defaultText)
    {
        if(bundle != null && bundle.containsKey(key))
            return bundle.getString(key);
        return defaultText;
    }
}
