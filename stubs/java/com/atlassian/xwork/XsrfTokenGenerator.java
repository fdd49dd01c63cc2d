// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.xwork;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** One token per session, for links and forms that change state. */
public class XsrfTokenGenerator {
    public String getXsrfTokenName() {
        return "atl_token";
    }

    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession();
        synchronized (session) {
            if (session.getAttribute(getXsrfTokenName()) == null)
                session.setAttribute(getXsrfTokenName(), UUID.randomUUID().toString());
            return (String) session.getAttribute(getXsrfTokenName());
        }
    }
}
