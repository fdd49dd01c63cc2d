// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions;

/** Marks an action whose page can be reached by a tiny URL. */
public interface TinyUrlAware {
}
