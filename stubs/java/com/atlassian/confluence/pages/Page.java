// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

/** A page. */
public class Page extends AbstractPage {
    public Page(long id, Space space, String title) {
        super(id, space, title);
    }
}
