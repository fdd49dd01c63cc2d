// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.event;

import java.util.EventObject;

/** Base of the host's events. */
public class Event extends EventObject {
    public Event(Object source) {
        super(source);
    }
}
