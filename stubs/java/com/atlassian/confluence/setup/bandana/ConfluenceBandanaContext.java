// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.confluence.spaces.Space;

/** The global context, or the context of one space. */
public class ConfluenceBandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();
    private final String spaceKey;

    public ConfluenceBandanaContext() {
        spaceKey = null;
    }

    public ConfluenceBandanaContext(Space space) {
        spaceKey = space == null ? null : space.getKey();
    }

    /** null for the global context. */
    public String getSpaceKey() {
        return spaceKey;
    }
}
