// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.cluster;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One node, not clustered, whose named locks work within this JVM. */
public class ClusterManager {
    private final Map<String, ClusteredLock> locks = new ConcurrentHashMap<String, ClusteredLock>();
    private final ClusterNodeInformation thisNode = new ClusterNodeInformation("standin-node");

    public boolean isClusterSupported() {
        return false;
    }

    public boolean isClustered() {
        return false;
    }

    public ClusterInformation getClusterInformation() {
        return new ClusterInformation(false, Collections.singletonList(thisNode.getDescription()));
    }

    public ClusterNodeInformation getThisNodeInformation() {
        return thisNode;
    }

    public ClusteredLock getClusteredLock(String name) {
        locks.putIfAbsent(name, new ClusteredLock());
        return locks.get(name);
    }
}
