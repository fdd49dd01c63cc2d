/*
 * Asks the host's plugin accessor whether this plugin's key is enabled, and answers false when the
 * container has no accessor.
 */
package com.obrono.plugins.lockpoint;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;

public class PluginState {
	/** The host reports this plugin enabled. */
	public static Boolean isPluginEnabled() {
		PluginAccessor pluginAccessor = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
		return pluginAccessor != null && pluginAccessor.isPluginEnabled("com.obrono.plugins.lockpoint");
	}
}
