// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.core.TimeZone;

/** The site's global settings. */
public class Settings {
    private volatile String baseUrl;

    public Settings(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getGlobalDefaultLocale() {
        return "en";
    }

    public TimeZone getTimeZone() {
        return TimeZone.getInstance(java.util.TimeZone.getDefault().getID());
    }
}
