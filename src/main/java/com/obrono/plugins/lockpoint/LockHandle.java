package com.obrono.plugins.lockpoint;

import com.atlassian.confluence.cluster.ClusteredLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that handles locking.
 * 
 */
public class LockHandle {

    /**
     * The lock released by releaseLock(); may be null.
     */
    private ClusteredLock lock;
    
    /**
     * Default logger.
     */
    private static final Logger log = LoggerFactory.getLogger(LockHandle.class);
    
    /**
     * Creates a handle with no lock, so releaseLock() does nothing.
     */
    public LockHandle() {
        lock = null;
    }
    
    public LockHandle(ClusteredLock lock) {
        this.lock = lock;
    }
    
    /**
     * Does nothing when no lock was given, so callers can release without checking.
     */
    public final void releaseLock() {
        if (lock == null) return;
        lock.unlock();
    }
    
}
