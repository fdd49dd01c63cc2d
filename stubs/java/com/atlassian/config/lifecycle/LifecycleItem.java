// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.config.lifecycle;

/** Told when the host starts and stops. */
public interface LifecycleItem {
    void startup(LifecycleContext context);

    void shutdown(LifecycleContext context);
}
