// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** The signed-in user of the current thread. */
public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<User> user = new ThreadLocal<User>();

    public static User getUser() {
        return user.get();
    }

    public static String getUsername() {
        return user.get() == null ? null : user.get().getName();
    }

    public static void setUser(User current) {
        user.set(current);
    }
}
