// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.setup;

/** The stand-in host is always set up. */
public class BootstrapManager {
    public boolean isSetupComplete() {
        return true;
    }
}
