// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Key and value store per context (global, or one space), kept in memory. */
public class BandanaManager {
    private static final String GLOBAL = "";
    private final Map<String, Map<String, Object>> contexts = new ConcurrentHashMap<String, Map<String, Object>>();

    private Map<String, Object> valuesOf(ConfluenceBandanaContext context) {
        String key = context.getSpaceKey() == null ? GLOBAL : context.getSpaceKey();
        Map<String, Object> values = contexts.get(key);
        if (values == null) {
            contexts.putIfAbsent(key, new ConcurrentHashMap<String, Object>());
            values = contexts.get(key);
        }
        return values;
    }

    public void setValue(ConfluenceBandanaContext context, String key, Object value) {
        if (value == null)
            removeValue(context, key);
        else
            valuesOf(context).put(key, value);
    }

    public Object getValue(ConfluenceBandanaContext context, String key) {
        return getValue(context, key, true);
    }

    /** lookUp asks the global context when a space holds no value. */
    public Object getValue(ConfluenceBandanaContext context, String key, boolean lookUp) {
        Object value = valuesOf(context).get(key);
        if (value == null && lookUp && context.getSpaceKey() != null)
            value = valuesOf(ConfluenceBandanaContext.GLOBAL_CONTEXT).get(key);
        return value;
    }

    public void removeValue(ConfluenceBandanaContext context, String key) {
        valuesOf(context).remove(key);
    }

    public Iterable getKeys(ConfluenceBandanaContext context) {
        return new ArrayList<String>(valuesOf(context).keySet());
    }
}
