package com.obrono.plugins.lockpoint;

import com.atlassian.config.lifecycle.LifecycleContext;
import com.atlassian.config.lifecycle.LifecycleItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is notified at atlassian system shutdown.
 */
public class LifecycleMonitor implements LifecycleItem {
	private static final Logger logger=LoggerFactory.getLogger(LifecycleMonitor.class);

	/**
	 * Startup is driven by LifecycleFilter; only the shutdown notification is acted on here.
	 */
	@Override
	public void startup(LifecycleContext context) {}

	/**
	 * Notifies our startupAndShutdown that the system is shutting down.
	 */
	@Override
	public void shutdown(LifecycleContext context) {
		logger.debug("Lifecycle monitor: got shutdown event");
		ObronoPluginContainerManager acm;
		StartupAndShutdown startupAndShutdown;

		// The container manager may not be available.
		if ((acm=ObronoPluginContainerManager.getInstance()) == null)
		{
			logger.error("LifecycleMonitor could not get APCM");
		} else {
			// Looked up on each call because this item is not autowired. When the container
			// manager is missing, plugin shutdown is skipped and only an error is logged.
			startupAndShutdown=(StartupAndShutdown) acm.getComponent("startupAndShutdown", StartupAndShutdown.class);
			startupAndShutdown.shutdown();
		}
	}
}
