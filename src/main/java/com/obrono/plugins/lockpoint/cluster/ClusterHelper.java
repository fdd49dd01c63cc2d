package com.obrono.plugins.lockpoint.cluster;

import com.obrono.plugins.lockpoint.LockHandle;
import com.obrono.plugins.lockpoint.StartupAndShutdown;
import com.obrono.plugins.lockpoint.events.LockpointTemplateChangedEvent;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.cluster.ClusterInformation;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.cluster.ClusteredLock;
import com.atlassian.event.EventManager;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a basic wrapper to apply clustering solutions to any Confluence
 * plugin so they can support clustered environments.
 * 
 * 
 * It provides methods so the plugin writer can perform "decisions" specific to
 * this environment. For example, if a job or process has to be executed only by
 * one node in a cluster, this class can decide which one should. In this case,
 * it lets the last man standing do its work. In other cases,
 * like if a piece of work has to be done on the master node, it provides ways
 * to check if that process is or not in the master node at any given time.
 * 
 * Any worker (job or control class) can use this helper and call the
 * "shouldPerform" method and use the return value to decide if it's entitled to
 * do its work.
 * 
 */
public class ClusterHelper {
	/**
	 * nodeKey is the single entry in the master cache and holds the description of the current
	 * master node.
	 */
	private static String clusterMasterKey = "com.obrono.plugins.cluster.ClusterHelper.clusterMaster";
	private static String lastManKey = "com.obrono.plugins.cluster.ClusterHelper.lastMan";
	private static String nodeKey = "node";

	private ClusterManager clusterManager; // autowire
	private StartupAndShutdown startupAndShutdown; // autowire
	private Cache masterCache;
	private Cache lastManCache;
	private static final Logger logger = LoggerFactory
			.getLogger(ClusterHelper.class);

	private EventManager eventManager;
	
	public ClusterHelper() {
	}

	/**
	 * Both caches are looked up here, so this setter must run before any method that reads them.
	 */
	public void setCacheManager(CacheManager cacheManager) {
		lastManCache = cacheManager.getCache(lastManKey);
		masterCache = cacheManager.getCache(clusterMasterKey);
} 
	
	public void setStartupAndShutdown(StartupAndShutdown startupAndShutdown) {
		this.startupAndShutdown = startupAndShutdown;
	}

	public void setClusterManager(ClusterManager clusterManager) {
		this.clusterManager = clusterManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * Returns true if the confluence environment is in Cluster mode and the
	 * cluster is in running state.
	 * 
	 * @return true if the cluster is running and available.
	 */
	public final Boolean isClusterRunning() {

		// Also reports false when no ClusterManager has been wired in.
		if (clusterManager == null || !clusterManager.isClusterSupported() || !clusterManager.isClustered()) {
			return false;
		}

		ClusterInformation clusterInformation = clusterManager.getClusterInformation();
		return clusterInformation.isRunning();
	}

	/**
	 * Without a running cluster this node is always the last one. Otherwise, under a clustered
	 * lock, every other member must already be marked "true" in the last-man cache. With nodes A
	 * and B, A calls first: B has no mark, so A marks itself and returns false. When B calls, A is
	 * marked, so B becomes master and returns true.
	 */
	public final Boolean isLastManStanding() {
		if (!isClusterRunning()) {
			return true;
		}

		// electClusterMaster takes its own lock while this one is held, so the order is always
		// this lock first, then the master lock.
		ClusteredLock lock = clusterManager.getClusteredLock(this.getClass().getName() + ".isLastManStanding");
		lock.lock();
		try {
			/* Get the current node ID */
			String currentNodeId = clusterManager.getThisNodeInformation().getDescription();
			ClusterInformation clusterInformation = clusterManager.getClusterInformation();

			/* Get the list of all cluster nodes */
			List ids = clusterInformation.getMembers();

			logger.debug("Our node is: " + currentNodeId);

			for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
				String remoteNodeId = (String) iterator.next();
				String value = (String) lastManCache.get(remoteNodeId);

				// If we don't know they're dead (marked absent), they're
				// alive...
				if (!remoteNodeId.equals(currentNodeId)) {
					logger.debug("Look in LMS cache for: " + remoteNodeId);
					if (value == null || !value.equals("true")) {
						logger.debug("That node is not in LMS cache, so they are alive and we are not the LMS. (theirStatus=" + value + ", value ="
								+ (value == null ? "(null)" : value) + ")");

						// Marks this node before returning false, so a later call on another node
						// can find every member marked.
						lastManCache.put(currentNodeId, "true");
						return false;
					}
				}
			}
			// All other nodes are marked, so this node takes over as master
			electClusterMaster();
			return true;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes this node's mark so other nodes count it as alive again. No lock is taken because an
	 * absent entry only ever means alive.
	 */
	public final void clearNodeStatus() {
		if (!isClusterRunning()) {
			return;
		}

		/* Get the current node ID */
		String currentNodeId = clusterManager.getThisNodeInformation().getDescription();
		/*
		 * the absence of an entry means not "dead", so we don't need to worry
		 * about distributed locking with this
		 */
		lastManCache.remove(currentNodeId);
	}

	/*
	 * Forcefully elects the current node as the cluster master.
	 */
	private void electClusterMaster() {
		if (!isClusterRunning()) {
			return;
		}

		ClusteredLock lock = clusterManager.getClusteredLock(this.getClass().getName() + ".getClusterMasterNode");
		lock.lock();
		try {
			/* Get the registered cluster master */
			String previousClusterMasterNode = (String) masterCache.get(nodeKey);

			/* Get the current node ID */
			ClusterNodeInformation nodeInformation = clusterManager.getThisNodeInformation();
			String thisNodeId = nodeInformation.getDescription();

			logger.debug("CURRENT CLUSTER MASTER=" + previousClusterMasterNode);
			if (!thisNodeId.equals(previousClusterMasterNode)) {
				logger.debug("--> FORCING OURSELVES TO BE CLUSTER MASTER");
				masterCache.put(nodeKey, thisNodeId);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Checks if the current instance of the plugin is running in the master
	 * node of the cluster. If so, it receives true as result and in other case,
	 * it gets false if it's not.
	 * 
	 * The goal of this method is to be able to support cluster working modes
	 * especially when we run in '1 single writer and many readers' mode.
	 * 
	 * The returned value might change in time when the registered master (the
	 * one that returns true in some point in time) may be discarded from the
	 * cluster. This happens by other nodes joining and/or leaving the cluster.
	 * Then the cluster will be elected again and at some other point in time,
	 * this method will return 'true'.
	 * 
	 * @return if this instance is running on the master/writer node of the
	 *         cluster, yes or not.
	 */
	public final Boolean refreshClusterMaster() {
		if (!isClusterRunning()) {
			return true;
		}

		ClusteredLock lock = clusterManager.getClusteredLock(this.getClass().getName() + ".getClusterMasterNode");
		lock.lock();
		try {
			/* Get the registered cluster master */
			String clusterMasterNode = (String) masterCache.get(nodeKey);
			String priorClusterMasterNode = clusterMasterNode;

			/* Get the current cluster information */
			ClusterInformation clusterInformation = clusterManager.getClusterInformation();

			/* Get the list of all cluster nodes */
			List ids = clusterInformation.getMembers();

			/* Get the current node ID */
			ClusterNodeInformation nodeInformation = clusterManager.getThisNodeInformation();
			String thisNodeId = nodeInformation.getDescription();

			if (clusterMasterNode == null) {
				/* If there is no master yet, register this one */
				clusterMasterNode = thisNodeId;
			}

			/*
			 * Verify that the registered master node is still in the cluster
			 */
			Boolean foundMasterNode = false;
			for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
				String remoteNodeId = (String) iterator.next();
				if (remoteNodeId.equals(clusterMasterNode)) {
					foundMasterNode = true;
				}
			}
			
			if (!foundMasterNode) {
				clusterMasterNode = thisNodeId;
			}

			// The entry is written back even when unchanged.
			if (priorClusterMasterNode != null && priorClusterMasterNode.equals(clusterMasterNode)) {
				masterCache.put(nodeKey, priorClusterMasterNode);
			} else {
				if (priorClusterMasterNode != null) {
					logger.debug("OLD CLUSTER MASTER DIED: " + priorClusterMasterNode);
				}
				logger.debug("NEW CLUSTER MASTER ESTABLISHED: " + clusterMasterNode);
				masterCache.put(nodeKey, clusterMasterNode);
			}
			/* Return true if this node is the master */
			return thisNodeId.equals(clusterMasterNode);

		} finally {
			lock.unlock();
		}
	}

	/**
	 * @param actionName 
	 * @return True iff this node is to perform the requested action according to the cluster 
	 * criteria (or if there is no cluster)
	 */
	public final Boolean shouldPerform(String actionName) {
		// Only the node that refreshClusterMaster reports as master performs the action.
		if (!isClusterRunning()) {
			// If there's no cluster, then everything works as usual.
			return true;
		}

		Boolean ret = refreshClusterMaster();
		logger.debug((ret ? "Performing" : "Skipping") + " " + actionName);
		return ret;
	}
	
	/**
	 * Obtains a distributed lock for DB job coordination. If the coordination is not necessary (non-clustered mode), a handle
	 * without a lock is returned.
	 * @param lockKey the key of the lock to obtain.
	 * @return a LockHandle containing a lock that is currently held by the calling thread or a null if it could not be wrapped.
	 */
	public final LockHandle acquireClusteredLock(String lockKey) {
		if (!isClusterRunning()) {
			return new LockHandle();
		}

		ClusteredLock lock = clusterManager.getClusteredLock(lockKey);
	    lock.lock();
		try {
			return new LockHandle(lock);
		} catch (Exception e) {
			//We don't need the lock
			lock.unlock();
			return null;
		}
	}
	
	public final void publishTemplateChanged(String templateName) {
		// The event is sent only in a running cluster, and not while shutting down. If
		// startupAndShutdown is not wired, nothing is sent.
		if( isClusterRunning() && 
			startupAndShutdown != null && !startupAndShutdown.isShuttingDown()) { 
			eventManager.publishEvent(new LockpointTemplateChangedEvent(this, templateName));
		}
	}
}
