// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.event.events.cluster;

/** Marks an event that is sent to the other nodes of a cluster. */
public interface ClusterEvent {
}
