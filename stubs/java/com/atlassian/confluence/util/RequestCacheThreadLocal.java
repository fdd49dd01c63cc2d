// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.util;

import java.util.HashMap;
import java.util.Map;

/** Values kept for the current request, the context path among them. */
public class RequestCacheThreadLocal {
    public static final String CONTEXT_PATH_KEY = "confluence.context.path";
    private static final ThreadLocal<Map> cache = new ThreadLocal<Map>();

    public static Map getRequestCache() {
        if (cache.get() == null)
            cache.set(new HashMap());
        return cache.get();
    }

    public static void setRequestCache(Map requestCache) {
        cache.set(requestCache);
    }

    public static void clearRequestCache() {
        cache.remove();
    }

    public static String getContextPath() {
        return (String) getRequestCache().get(CONTEXT_PATH_KEY);
    }
}
