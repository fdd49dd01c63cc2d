// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.config.lifecycle;

/** What the host hands to its lifecycle items. */
public class LifecycleContext {
}
