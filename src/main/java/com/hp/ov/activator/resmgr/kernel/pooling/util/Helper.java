package com.hp.ov.activator.resmgr.kernel.pooling.util;

import java.util.Collection;
import java.util.Map;

public class Helper
{
    public static class Maps
    {
        public static Map compare(Map a, Map b, Collection ids)
        {
            throw new UnsupportedOperationException("issue 6: connection pools");
        }
    }

    public static class Throwables
    {
        public static void rethrow(Throwable throwable) throws Exception
        {
            throw new UnsupportedOperationException("issue 6: connection pools");
        }
    }
}
