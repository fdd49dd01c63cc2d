// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.cluster;

import java.util.concurrent.locks.ReentrantLock;

/** A named lock; on one node a plain reentrant lock. */
public class ClusteredLock {
    private final ReentrantLock lock = new ReentrantLock();

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
