// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;

/** The sign-in configuration. */
public class SecurityConfig {
    private final Authenticator authenticator = new Authenticator();

    public Authenticator getAuthenticator() {
        return authenticator;
    }
}
