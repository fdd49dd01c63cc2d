// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.plugin;

/** One module of a plugin, with its enabled flag. */
public class ModuleDescriptor {
    private final String completeKey;
    private volatile boolean enabled = true;

    public ModuleDescriptor(String completeKey) {
        this.completeKey = completeKey;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
