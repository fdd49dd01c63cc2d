// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.event.Event;

/** Base of the plugin events. */
public abstract class PluginEvent extends Event {
    private final String pluginKey;

    protected PluginEvent(Object source, String pluginKey) {
        super(source);
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + pluginKey + "]";
    }
}
