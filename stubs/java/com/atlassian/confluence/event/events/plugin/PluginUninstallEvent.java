// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.event.events.plugin;

/** Published by the plugin manager for a plugin key. */
public class PluginUninstallEvent extends PluginEvent {
    public PluginUninstallEvent(Object source, String pluginKey) {
        super(source, pluginKey);
    }
}
