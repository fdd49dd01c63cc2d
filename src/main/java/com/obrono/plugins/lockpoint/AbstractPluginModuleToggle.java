/*
 * Base for toggles that keep chosen modules of another plugin, named by getModuleKey(), switched
 * off while the toggle is started. enable() waits up to two seconds for the StartupAndShutdown
 * component to report ready, initialized or shutting down, then sets the started flag, and
 * disable(force) clears it. Subclasses override both and call super first, acting only when the
 * base reports a real change of state. While started, disableModule switches a listed module back
 * off when asked. Platform components are fetched lazily and cached, and every cluster-wide action
 * is gated by ClusterHelper.shouldPerform with a key built from the concrete class name.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.cluster.ClusterHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.spring.container.ContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPluginModuleToggle {
	private static final Logger log = LoggerFactory.getLogger(AbstractPluginModuleToggle.class);
	/**
	 * Guards enable and disable so each one runs its work once per transition, and stops
	 * disableModule from acting before enable.
	 */
	private Boolean started;
	private PluginController pluginController;
	private PluginAccessor pluginAccessor;
	private ClusterHelper clusterHelper;
	/**
	 * Appended to the concrete class name to form the cluster keys that subclasses pass to
	 * shouldPerform when enabling and disabling.
	 */
	protected static String enableSuffix = ":enable", disableSuffix = ":disable";
	/**
	 * Key suffix used by disableModule; the same key is used whatever the module name.
	 */
	private static String moduleEnableSuffix = ":modenable:";
	
	public AbstractPluginModuleToggle() {
		started = false;
		pluginController = null;
	}
	
	/**
	 * Each component is looked up on first use and cached; a null lookup result is looked up again
	 * on the next call.
	 */
	protected final PluginController getPluginController() {
		if(pluginController == null) 
			pluginController = (PluginController)ContainerManager.getComponent("pluginController");
		return pluginController;
	}
	
	protected final PluginAccessor getPluginAccessor() {
		if(pluginAccessor == null)
			pluginAccessor = (PluginAccessor)ContainerManager.getComponent("pluginAccessor");
		return pluginAccessor;
	}
	
	protected final ClusterHelper getClusterHelper() {
		if(clusterHelper == null)
			clusterHelper = (ClusterHelper)(ObronoPluginContainerManager.getInstance()).getComponent("clusterHelper", ClusterHelper.class);
		return clusterHelper;
	}
	
	/**
	 * Checks whether the whole plugin named by getModuleKey() is enabled, not any single module.
	 */
	final public Boolean isModuleEnabled() {
		return (getPluginAccessor().isPluginEnabled(getModuleKey()));
	}
	
	public void enableIfPluginEnabled() {
		if(isModuleEnabled())
			enable();
	}
	
	abstract public String getModuleKey();

	final public Boolean isStarted() {
		return started;
	}
	
	/**
	 * Waits for startup to progress and marks this toggle as started.
	 */
	public Boolean enable() {
		if(started)
			return false;
		
		final ObronoPluginContainerManager obronoContainerManager;
		final StartupAndShutdown startupAndShutdown;
		// Starts at 250 to count the sleep taken just before the loop.
		int cumulativeDelay = 250;

		obronoContainerManager = ObronoPluginContainerManager.getInstance();
		startupAndShutdown = (StartupAndShutdown)obronoContainerManager.getComponent("startupAndShutdown", StartupAndShutdown.class);

		// Poll until Confluence seems ready for plugin initialization, for at most two seconds.
		try {
			Thread.currentThread().sleep(250);
			// Each pass adds 250 ms, so the loop runs at most seven times and the total wait tops
			// out at 2000 ms. It stops sooner once any of the three states is reported, and an
			// interrupt ends the wait early without being reported.
			while(cumulativeDelay < 2000 &&
				  startupAndShutdown.isReady() == false &&
				  startupAndShutdown.isInitialized() == false &&
				  startupAndShutdown.isShuttingDown() == false) {
				cumulativeDelay += 250;
				log.debug("For module: " + getModuleKey() + ": waiting for startup: cumulative delay will be " + cumulativeDelay);
				Thread.currentThread().sleep(250);
			}
		} catch(InterruptedException e) {
		}
		// Only reached when the loop ran out of time; started is still set below, so enable goes
		// ahead even if startup never reported ready.
		if(cumulativeDelay >= 2000) {
			log.debug(getModuleKey() + ": system resources were not ready. Possible deadlock ahead?");
		}
		started = true;
		return true;
	}
	
	/**
	 * Marks this toggle as stopped; returns false if it was not started. Subclasses
	 * use force to decide whether the plugin modules get enabled again.
	 */
	public Boolean disable(Boolean force) {
		// The base ignores force and returns true only on the started-to-stopped transition, so
		// subclass teardown runs once.
		if(started == false)
			return false;
		started = false;
		return true;
	}

	abstract public String[] getModuleNames();

	/**
	 * Disables the given module of the plugin if it is one of getModuleNames().
	 * Returns false if this toggle has not been started.
	 */
	final public Boolean disableModule(final String moduleName) {
		if(!started)
			return false;
		
		// Matching is exact and case-sensitive; a name not in the list is ignored, yet the method
		// still returns true.
		for(String testModuleName : getModuleNames()) {
			if(moduleName.equals(testModuleName)) {
				log.warn("The plugin module " + getModuleKey() + ":" + moduleName +
						" must remain disabled while Obrono Lockpoint is in use");
				// When shouldPerform declines the key, the controller is not called and only a
				// debug line is logged.
				if(getClusterHelper().shouldPerform(getClass().getName() + moduleEnableSuffix)) {
					getPluginController().disablePluginModule(getModuleKey() + ":" + moduleName);
				} else {
					log.debug("One of our other nodes dealt with the subsequent disablement of " + moduleName);
				}
			}
		}
		
		return true;
	}
}
