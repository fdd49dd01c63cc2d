// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named map. */
public class Cache {
    private final Map<Object, Object> values = new ConcurrentHashMap<Object, Object>();

    public Object get(Object key) {
        return values.get(key);
    }

    public void put(Object key, Object value) {
        values.put(key, value);
    }

    public void remove(Object key) {
        values.remove(key);
    }
}
