// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.plugin;

/** Which plugins and modules are installed and enabled. */
public interface PluginAccessor {
    boolean isPluginEnabled(String pluginKey);

    /** The module of that complete key (plugin:module), or null when there is none. */
    ModuleDescriptor getPluginModule(String completeKey);

    boolean isPluginModuleEnabled(String completeKey);
}
