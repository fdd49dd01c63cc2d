// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.plugin;

/** Enables and disables plugins and their modules. */
public interface PluginController {
    void enablePlugin(String pluginKey);

    void disablePlugin(String pluginKey);

    void enablePluginModule(String completeKey);

    void disablePluginModule(String completeKey);
}
