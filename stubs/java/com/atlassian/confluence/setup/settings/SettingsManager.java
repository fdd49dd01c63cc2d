// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.setup.settings;

/** Holds the global settings. */
public class SettingsManager {
    private final Settings settings;

    public SettingsManager(Settings settings) {
        this.settings = settings;
    }

    public Settings getGlobalSettings() {
        return settings;
    }
}
