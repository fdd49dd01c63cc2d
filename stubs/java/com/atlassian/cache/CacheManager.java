// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Hands out one Cache per name. */
public class CacheManager {
    private final Map<String, Cache> caches = new ConcurrentHashMap<String, Cache>();

    public Cache getCache(String name) {
        caches.putIfAbsent(name, new Cache());
        return caches.get(name);
    }
}
