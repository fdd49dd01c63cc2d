// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.cluster;

import java.util.List;

/** Whether the cluster runs, and the descriptions of its members. */
public class ClusterInformation {
    private final boolean running;
    private final List members;

    public ClusterInformation(boolean running, List members) {
        this.running = running;
        this.members = members;
    }

    public boolean isRunning() {
        return running;
    }

    public List getMembers() {
        return members;
    }
}
