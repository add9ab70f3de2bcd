/*
 * Keeps its own copy of a given map's entries and reads them back by name.
 */
package com.hp.ov.activator.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The named parameters handed to a deployer factory.
 */
public class AttributeTable
{
    private final Map<Object, Object> attributes = new HashMap<Object, Object>();

    public AttributeTable(Map<?, ?> attributes)
    {
        // A null map leaves the table empty.
        if (attributes != null)
            this.attributes.putAll(attributes);
    }

    public Object get(String name)
    {
        return attributes.get(name);
    }
}
