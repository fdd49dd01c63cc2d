// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.plugin.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** How the host hands a request on to a plugin's filters, servlets and actions. */
public class PluginHttpRequestWrapper extends HttpServletRequestWrapper {
    public PluginHttpRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
