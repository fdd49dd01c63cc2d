// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;

/** A user's preferences; every user keeps the site's time zone. */
public class ConfluenceUserPreferences {
    private final TimeZone timeZone;

    public ConfluenceUserPreferences(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
