// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.util;

import com.atlassian.seraph.config.SecurityConfig;

import javax.servlet.http.HttpServletRequest;

/** Reaches the sign-in configuration. */
public class SeraphUtils {
    private static final SecurityConfig config = new SecurityConfig();

    public static SecurityConfig getConfig(HttpServletRequest request) {
        return config;
    }
}
