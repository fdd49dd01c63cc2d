// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.security.Permission;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** A space, with the user and group names it grants each permission to. */
public class Space {
    private final String key;
    private final Map<Permission, Set<String>> grants = new ConcurrentHashMap<Permission, Set<String>>();

    public Space(String key) {
        this.key = key;
        for (Permission permission : Permission.values())
            grants.put(permission, new CopyOnWriteArraySet<String>());
    }

    public String getKey() {
        return key;
    }

    public Set<String> getGrants(Permission permission) {
        return grants.get(permission);
    }

    public String toString() {
        return key;
    }
}
