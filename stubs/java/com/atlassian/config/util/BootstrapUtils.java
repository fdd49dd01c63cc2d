// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.config.util;

import com.atlassian.confluence.setup.BootstrapManager;

/** Reaches the bootstrap manager without the container. */
public class BootstrapUtils {
    private static final BootstrapManager bootstrapManager = new BootstrapManager();

    public static BootstrapManager getBootstrapManager() {
        return bootstrapManager;
    }
}
