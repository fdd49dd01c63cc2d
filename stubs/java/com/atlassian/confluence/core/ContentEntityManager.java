// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.PageManager;

/** Finds any content by id in the page store. */
public class ContentEntityManager {
    private final PageManager pageManager;

    public ContentEntityManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public ContentEntityObject getById(long id) {
        return pageManager.getById(id);
    }
}
