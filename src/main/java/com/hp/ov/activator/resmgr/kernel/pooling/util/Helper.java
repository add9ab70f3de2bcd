package com.hp.ov.activator.resmgr.kernel.pooling.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers of the pooling code.
 */
public class Helper
{
    public static class Maps
    {
        /**
         * Compares two maps on the given keys.
         *
         * @return the keys whose values differ (null equals null), each with the pair {value in a,
         * value in b}
         */
        public static Map<Object, Object[]> compare(Map a, Map b, Collection ids)
        {
            Map<Object, Object[]> differences = new HashMap<Object, Object[]>();
            for (Object id : ids)
            {
                Object valueA = a.get(id);
                Object valueB = b.get(id);
                if (valueA == null ? valueB != null : !valueA.equals(valueB))
                    differences.put(id, new Object[] {valueA, valueB});
            }
            return differences;
        }
    }

    public static class Throwables
    {
        /**
         * Throws the throwable again as it is: an Exception or an Error keeps its own type.
         */
        public static void rethrow(Throwable throwable) throws Exception
        {
            if (throwable instanceof Exception)
                throw (Exception) throwable;
            if (throwable instanceof Error)
                throw (Error) throwable;
            // a Throwable that is neither cannot be thrown as a checked Exception
            throw new Exception(throwable);
        }
    }
}
