package com.obrono.plugins.lockpoint.xrefs;

import com.obrono.plugins.lockpoint.AbstractPluginModuleToggle;
import com.obrono.plugins.lockpoint.GliffyPluginModule;
import com.obrono.plugins.lockpoint.StartupAndShutdown;
import com.atlassian.plugin.PluginAccessor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cross-references to other plugins: one module toggle per plugin key, started and stopped with
 * this plugin and with the plugin it guards.
 */
public class PluginXrefManager {
	private PluginAccessor pluginAccessor;
	private StartupAndShutdown startupAndShutdown;
	private final Map<String, AbstractPluginModuleToggle> toggles = new LinkedHashMap<String, AbstractPluginModuleToggle>();

	public PluginXrefManager() {
		AbstractPluginModuleToggle gliffy = new GliffyPluginModule();
		toggles.put(gliffy.getModuleKey(), gliffy);
	}

	public void setPluginAccessor(PluginAccessor pluginAccessor) {
		this.pluginAccessor = pluginAccessor;
	}

	public void setStartupAndShutdown(StartupAndShutdown startupAndShutdown) {
		this.startupAndShutdown = startupAndShutdown;
	}

	public Boolean isEnabled(String pluginKey) {
		return pluginAccessor.isPluginEnabled(pluginKey);
	}

	/** The guarded plugin was enabled; its toggle starts once this plugin is initialised. */
	public void enable(String pluginKey) {
		AbstractPluginModuleToggle toggle = toggles.get(pluginKey);
		if (toggle != null && startupAndShutdown.isInitialized())
			toggle.enable();
	}

	public void disable(String pluginKey) {
		AbstractPluginModuleToggle toggle = toggles.get(pluginKey);
		if (toggle != null)
			toggle.disable(false);
	}

	/** A module, plugin:module, was enabled; its plugin's toggle disables it again if it must. */
	public void enableModule(String completeKey) {
		int colon = completeKey.indexOf(':');
		AbstractPluginModuleToggle toggle = colon == -1 ? null : toggles.get(completeKey.substring(0, colon));
		if (toggle != null)
			toggle.disableModule(completeKey.substring(colon + 1));
	}

	public void startToggles() {
		for (AbstractPluginModuleToggle toggle : toggles.values())
			toggle.enableIfPluginEnabled();
	}

	public void stopToggles(Boolean force) {
		for (AbstractPluginModuleToggle toggle : toggles.values())
			toggle.disable(force);
	}
}
