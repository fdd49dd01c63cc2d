// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** The spaces by key. */
public class SpaceManager {
    private final Map<String, Space> spaces = new ConcurrentSkipListMap<String, Space>();

    public Space addSpace(Space space) {
        spaces.put(space.getKey(), space);
        return space;
    }

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    public List getAllSpaces() {
        return new ArrayList<Space>(spaces.values());
    }
}
