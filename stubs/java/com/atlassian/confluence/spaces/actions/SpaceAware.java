// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

/** An action that the host hands the space named by key. */
public interface SpaceAware {
    Space getSpace();

    void setSpace(Space space);

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();
}
