// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.cluster;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One node, whose named locks work within this JVM: not clustered, or when clustered a running
 * cluster whose only member is this node.
 */
public class ClusterManager {
    private final Map<String, ClusteredLock> locks = new ConcurrentHashMap<String, ClusteredLock>();
    private final ClusterNodeInformation thisNode = new ClusterNodeInformation("standin-node");
    private final boolean clustered;

    public ClusterManager(boolean clustered) {
        this.clustered = clustered;
    }

    public boolean isClusterSupported() {
        return clustered;
    }

    public boolean isClustered() {
        return clustered;
    }

    public ClusterInformation getClusterInformation() {
        return new ClusterInformation(clustered, Collections.singletonList(thisNode.getDescription()));
    }

    public ClusterNodeInformation getThisNodeInformation() {
        return thisNode;
    }

    public ClusteredLock getClusteredLock(String name) {
        locks.putIfAbsent(name, new ClusteredLock());
        return locks.get(name);
    }
}
