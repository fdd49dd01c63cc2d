// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

/** A page or a blog post of a space. */
public abstract class AbstractPage extends ContentEntityObject {
    private final Space space;
    private final String title;

    protected AbstractPage(long id, Space space, String title) {
        super(id);
        this.space = space;
        this.title = title;
    }

    public Space getSpace() {
        return space;
    }

    public String getSpaceKey() {
        return space.getKey();
    }

    public String getTitle() {
        return title;
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    public String toString() {
        return getTitle();
    }
}
