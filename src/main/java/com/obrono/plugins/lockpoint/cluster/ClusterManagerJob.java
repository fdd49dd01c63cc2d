/*
 * Scheduled Quartz job that, on a running cluster, finishes plugin startup once the plugin reports
 * itself enabled, and keeps the cluster master entry current. Each run looks up the container
 * manager and the clusterHelper and startupAndShutdown beans if they are not yet held, and returns
 * early until they exist. Later runs reuse the held beans.
 */
package com.obrono.plugins.lockpoint.cluster;

import com.obrono.plugins.lockpoint.ObronoPluginContainerManager;
import com.obrono.plugins.lockpoint.PluginState;
import com.obrono.plugins.lockpoint.StartupAndShutdown;
import com.atlassian.quartz.jobs.AbstractJob;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cluster Manager Job.
 *
 */
public class ClusterManagerJob extends AbstractJob {
	private static final Logger logger = LoggerFactory.getLogger(ClusterManagerJob.class);

    /**
     * Volatile, so beans stored by one run are visible to later runs on other threads.
     */
    private volatile ClusterHelper clusterHelper;
 	private volatile StartupAndShutdown startupAndShutdown;
 	private volatile ObronoPluginContainerManager containerManager;
	
    public void doExecute(JobExecutionContext ctx) {
    	if( containerManager == null ) {
    		containerManager = ObronoPluginContainerManager.getInstance();
    	}
    	// Beans are not available yet; nothing is done, and the next scheduled run tries again.
    	if( containerManager == null ) {
    		// We don't have our beans yet
    		return;
    	}
    	if( clusterHelper == null ) {
    		clusterHelper = (ClusterHelper)containerManager.getComponent("clusterHelper", ClusterHelper.class);
    	}
    	if( startupAndShutdown == null ) {
    		startupAndShutdown= (StartupAndShutdown)containerManager.getComponent("startupAndShutdown", StartupAndShutdown.class);
    	}
    	
    	if( startupAndShutdown == null ) {
    		// See note above; reasoning is the same
    		return;
    	}
    	
    	if ( clusterHelper != null && clusterHelper.isClusterRunning()) {
    		// Startup is attempted only until it succeeds; later runs skip to the master refresh.
    		if( !startupAndShutdown.isInitialized() ) {
    			if( !PluginState.isPluginEnabled() ) {
    				// The plugin doesn't think it's enabled (yet)
    				return;
    			}
    			logger.debug("Cluster Manager thinks we are ready for FI");
    			
    			// A cold start is left alone; otherwise the flag is set first and initialize runs
    			// after it.
    			if( startupAndShutdown.isColdStart() ) {
    				// We're cold, so just wait for RTS
    				logger.debug("We are doing a cold start, so we're just waiting for RTS");
    			} else {
    				// Mark the plugin enabled event as received and start up
    				startupAndShutdown.setReceivedClusterPluginEnabledEvent(true);
    				startupAndShutdown.initialize();
    			}
    		}
    		if( clusterHelper != null ) {
    			// Runs on every run once the cluster is up; the boolean result is dropped, and the
    			// call is made for its update of the stored master node.
    			clusterHelper.refreshClusterMaster();
    		}
    	}
    }

}
