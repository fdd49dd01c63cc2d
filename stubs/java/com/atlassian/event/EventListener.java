// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.event;

/** Receives the events of the classes it names. */
public interface EventListener {
    void handleEvent(Event event);

    Class[] getHandledEventClasses();
}
