// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.core;

/** The date patterns of the site. */
public class FormatSettingsManager {
    public String getDateFormat() {
        return "MMM dd, yyyy";
    }

    public String getDateTimeFormat() {
        return "MMM dd, yyyy HH:mm";
    }
}
