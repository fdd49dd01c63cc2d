// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.plugin.web;

import java.util.Map;

/** Decides whether a web item shows in a context. */
public interface Condition {
    void init(Map params);

    boolean shouldDisplay(Map context);
}
