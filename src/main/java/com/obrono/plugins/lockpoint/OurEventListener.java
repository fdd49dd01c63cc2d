/*
 * Reacts to plugin lifecycle events and to the plugin's own events, whether raised locally or
 * arriving wrapped from another cluster node. Cluster wrappers are unwrapped first and remembered
 * as fromCluster, which decides whether license and template events act at all and which
 * received-enabled flag is set on StartupAndShutdown. Plugin enable, install, disable and
 * uninstall events are forwarded to PluginXrefManager, and an attempt to disable the helper module
 * is answered by re-enabling it.
 */
package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.events.LockpointLicenseEvent;
import com.obrono.plugins.lockpoint.events.LockpointTemplateChangedEvent;
import com.obrono.plugins.lockpoint.xrefs.PluginXrefManager;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginUninstallEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.plugin.PluginController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OurEventListener implements EventListener  {
	private static final Logger logger=LoggerFactory.getLogger(OurEventListener.class);

	private PluginXrefManager pluginXrefManager=null;
	private StartupAndShutdown startupAndShutdown;
	private PluginController pluginController;

	public void setPluginController (PluginController pluginController)
	{
		this.pluginController=pluginController;
	}

	public void setStartupAndShutdown (StartupAndShutdown startupAndShutdown)
	{
		this.startupAndShutdown=startupAndShutdown;
	}

	public void setPluginXrefManager (PluginXrefManager pluginXrefManager)
	{
		this.pluginXrefManager=pluginXrefManager;
	}

	@Override
	public void handleEvent(Event event)
	{
		String pluginKey;
		String prefix="";
		// Set only when the event arrived in a ClusterEventWrapper; the inner event is then
		// handled like a local one but with this flag true.
		Boolean fromCluster=false;

		// If we're clustered, events will be wrapped.
		if (event instanceof ClusterEventWrapper) {
			ClusterEventWrapper wrapper = (ClusterEventWrapper) event;
			event=wrapper.getEvent();
			prefix="CLUSTER ";
			fromCluster=true;
		}
		logger.debug(prefix+"Event "+event.toString());

		// While shutting down, only wrapped cluster events are dropped; local events are still
		// processed.
		if (fromCluster && startupAndShutdown.isShuttingDown()) {
			logger.debug("Ignoring cluster event because we are shutting down");
			return;
		}

		// Our own events are only acted upon when they come from another cluster node
		if (event.getClass().getName().equals("com.obrono.plugins.lockpoint.events.LockpointLicenseEvent")) {
			if (fromCluster) {
				startupAndShutdown.startup();
			}
			return;
		}

		if (event.getClass().getName().equals("com.obrono.plugins.lockpoint.events.LockpointTemplateChangedEvent")) {
			if (fromCluster) {
				CallbackResult.onTemplateChanged();
			}
			return;
		}

		// An enable event always sets a received flag, the cluster one when wrapped and the local
		// one otherwise, whatever plugin key it carries.
		if ((event instanceof PluginEnableEvent))
		{
			pluginKey=((PluginEnableEvent) event).getPluginKey();
			if (fromCluster) {
				startupAndShutdown.setReceivedClusterPluginEnabledEvent(true);
			} else {
				startupAndShutdown.setReceivedPluginEnabledEvent(true);
			}
			pluginXrefManager.enable(pluginKey);
		} else if ((event instanceof PluginInstallEvent))
		{
			pluginKey=((PluginInstallEvent) event).getPluginKey();
			// Install only sets a flag for this plugin's own key, but the xref manager is told
			// about every installed plugin.
			if (pluginKey.equals("com.obrono.plugins.lockpoint")) {
				if (fromCluster) {
					startupAndShutdown.setReceivedClusterPluginEnabledEvent(true);
				} else {
					startupAndShutdown.setReceivedPluginEnabledEvent(true);
				}
			}
			pluginXrefManager.enable(pluginKey);
		} else if ((event instanceof PluginDisableEvent))
		{
			pluginKey=((PluginDisableEvent) event).getPluginKey();
			pluginXrefManager.disable(pluginKey);
		} else if ((event instanceof PluginUninstallEvent))
		{
			pluginKey=((PluginUninstallEvent) event).getPluginKey();
			pluginXrefManager.disable(pluginKey);
		} else if ((event instanceof PluginModuleEnableEvent))
		{
			pluginKey=((PluginModuleEnableEvent) event).getPluginKey();
			// Only a cluster enable of the helper module sets the cluster flag; a local one does
			// not touch StartupAndShutdown.
			if (fromCluster && pluginKey.equals("com.obrono.plugins.lockpoint:lockpointHelper")) {
				startupAndShutdown.setReceivedClusterPluginEnabledEvent(true);
				}
			pluginXrefManager.enableModule(((PluginModuleEnableEvent) event).getPluginKey());

		} else if ((event instanceof PluginModuleDisableEvent))
		{
			pluginKey=((PluginModuleDisableEvent) event).getPluginKey();
			// Disabling the helper module is undone at once; any failure to re-enable is logged
			// and swallowed so event handling continues.
			if (pluginKey.equals("com.obrono.plugins.lockpoint:lockpointHelper"))
			{
				logger.warn("The system tried to disable our velocity module! Reenabling: "+pluginKey);
				try {
					pluginController.enablePluginModule("com.obrono.plugins.lockpoint:lockpointHelper");
				} catch (Exception e) {
					logger.error("Could not reenable Velocity module: "+e);
				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	private static final Class[] HANDLED_EVENT_CLASSES = {
		PluginEnableEvent.class,
		PluginDisableEvent.class,
		PluginModuleEnableEvent.class,
		PluginModuleDisableEvent.class,
		PluginInstallEvent.class,
		PluginUninstallEvent.class,
		ClusterEventWrapper.class,
		LockpointLicenseEvent.class,
		LockpointTemplateChangedEvent.class
	};

	/**
	 * Returns the same static array on each call, so a caller that changes its entries changes
	 * them for every later call.
	 */
	public Class[] getHandledEventClasses() {
		return HANDLED_EVENT_CLASSES;
	}

}
