// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.event.Event;

/** An event that arrived from another node. */
public class ClusterEventWrapper extends Event {
    private final Event event;

    public ClusterEventWrapper(Object source, Event event) {
        super(source);
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
