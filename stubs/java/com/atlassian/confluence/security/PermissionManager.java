// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

/**
 * Members of confluence-administrators may do everything; otherwise a space's grants decide:
 * ADMINISTER gives all, EDIT gives edit and view, VIEW gives view. Anonymous users get nothing.
 */
public class PermissionManager {
    public static final String ADMINISTRATORS_GROUP = "confluence-administrators";
    private final UserAccessor userAccessor;

    public PermissionManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public boolean isConfluenceAdministrator(User user) {
        return user != null && userAccessor.hasMembership(ADMINISTRATORS_GROUP, user.getName());
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        if (user == null)
            return false;
        if (isConfluenceAdministrator(user))
            return true;
        Space space = spaceOf(target);
        if (space == null)
            return false;
        if (granted(space, Permission.ADMINISTER, user))
            return true;
        switch (permission) {
            case VIEW:
                return granted(space, Permission.VIEW, user) || granted(space, Permission.EDIT, user);
            case EDIT:
                return granted(space, Permission.EDIT, user);
            default:
                return false;
        }
    }

    /** Creating content of any type in a container needs edit rights there. */
    public boolean hasCreatePermission(User user, Object container, Class type) {
        return hasPermission(user, Permission.EDIT, container);
    }

    private boolean granted(Space space, Permission permission, User user) {
        for (String name : space.getGrants(permission))
            if (name.equals(user.getName()) || userAccessor.hasMembership(name, user.getName()))
                return true;
        return false;
    }

    private static Space spaceOf(Object target) {
        if (target instanceof Attachment)
            target = ((Attachment) target).getContent();
        if (target instanceof AbstractPage)
            return ((AbstractPage) target).getSpace();
        return target instanceof Space ? (Space) target : null;
    }
}
