// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.core;

/** A time zone by id. */
public class TimeZone {
    private final java.util.TimeZone timeZone;

    private TimeZone(java.util.TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public static TimeZone getInstance(String id) {
        return new TimeZone(java.util.TimeZone.getTimeZone(id));
    }

    public String getID() {
        return timeZone.getID();
    }

    public java.util.TimeZone getWrappedTimeZone() {
        return timeZone;
    }
}
