// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.seraph.auth;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Signs a user in when the name and password match the stand-in's users. */
public class Authenticator {
    public boolean login(HttpServletRequest request, HttpServletResponse response, String userName, String password) {
        return ((UserAccessor) ContainerManager.getComponent("userAccessor")).authenticate(userName, password) != null;
    }
}
