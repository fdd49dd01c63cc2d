// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands each published event to the listeners whose handled classes match it, at once. */
public class EventManager {
    private static final Logger log = LoggerFactory.getLogger(EventManager.class);
    private final Map<String, EventListener> listeners = new ConcurrentHashMap<String, EventListener>();

    public void registerListener(String key, EventListener listener) {
        listeners.put(key, listener);
    }

    public void publishEvent(Event event) {
        log.debug("Publishing " + event);
        for (EventListener listener : listeners.values()) {
            for (Class handled : listener.getHandledEventClasses()) {
                if (handled.isInstance(event)) {
                    listener.handleEvent(event);
                    break;
                }
            }
        }
    }
}
