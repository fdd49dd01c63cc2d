// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;

/** Base of the actions on one page. */
public class AbstractPageAwareAction extends ConfluenceActionSupport implements PageAware {
    private AbstractPage page;

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public boolean isPageRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }
}
