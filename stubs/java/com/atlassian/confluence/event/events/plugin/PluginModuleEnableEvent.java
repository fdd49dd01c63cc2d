// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.event.events.plugin;

/** Published by the plugin manager; the key is the module's complete key, plugin:module. */
public class PluginModuleEnableEvent extends PluginEvent {
    public PluginModuleEnableEvent(Object source, String completeKey) {
        super(source, completeKey);
    }
}
