// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.cluster;

/** Describes one node. */
public class ClusterNodeInformation {
    private final String description;

    public ClusterNodeInformation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
