// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** Unsaved content; its attachments are never checked out. */
public class Draft extends ContentEntityObject {
    public Draft(long id) {
        super(id);
    }
}
