// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

/** An action that the host hands the page named by pageId. */
public interface PageAware {
    AbstractPage getPage();

    void setPage(AbstractPage page);

    boolean isPageRequired();

    boolean isViewPermissionRequired();
}
