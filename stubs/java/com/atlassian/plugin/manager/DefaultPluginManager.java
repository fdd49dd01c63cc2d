// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.plugin.manager;

import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleEnableEvent;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The installed plugins and their modules. Each change publishes its event: an enable once the
 * flag is set, a plugin disable while the plugin is still enabled (so its listeners can undo what
 * they did to it), a module disable once the flag is cleared.
 */
public class DefaultPluginManager implements PluginAccessor, PluginController {
    private final EventManager eventManager;
    private final Map<String, Boolean> plugins = new ConcurrentSkipListMap<String, Boolean>();
    private final Map<String, ModuleDescriptor> modules = new ConcurrentSkipListMap<String, ModuleDescriptor>();

    public DefaultPluginManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public void installPlugin(String pluginKey, boolean enabled, Iterable<String> moduleKeys) {
        plugins.put(pluginKey, enabled);
        for (String moduleKey : moduleKeys)
            modules.put(pluginKey + ":" + moduleKey, new ModuleDescriptor(pluginKey + ":" + moduleKey));
    }

    /** Every plugin and module with its enabled flag, in key order. */
    public Map<String, Boolean> getStates() {
        Map<String, Boolean> states = new TreeMap<String, Boolean>(plugins);
        for (ModuleDescriptor module : modules.values())
            states.put(module.getCompleteKey(), module.isEnabled());
        return states;
    }

    public boolean isPluginEnabled(String pluginKey) {
        return Boolean.TRUE.equals(plugins.get(pluginKey));
    }

    public ModuleDescriptor getPluginModule(String completeKey) {
        return modules.get(completeKey);
    }

    public boolean isPluginModuleEnabled(String completeKey) {
        ModuleDescriptor module = modules.get(completeKey);
        return module != null && module.isEnabled() && isPluginEnabled(completeKey.split(":")[0]);
    }

    public void enablePlugin(String pluginKey) {
        requirePlugin(pluginKey);
        plugins.put(pluginKey, true);
        eventManager.publishEvent(new PluginEnableEvent(this, pluginKey));
    }

    public void disablePlugin(String pluginKey) {
        requirePlugin(pluginKey);
        eventManager.publishEvent(new PluginDisableEvent(this, pluginKey));
        plugins.put(pluginKey, false);
    }

    public void enablePluginModule(String completeKey) {
        requireModule(completeKey).setEnabled(true);
        eventManager.publishEvent(new PluginModuleEnableEvent(this, completeKey));
    }

    public void disablePluginModule(String completeKey) {
        requireModule(completeKey).setEnabled(false);
        eventManager.publishEvent(new PluginModuleDisableEvent(this, completeKey));
    }

    private void requirePlugin(String pluginKey) {
        if (!plugins.containsKey(pluginKey))
            throw new IllegalArgumentException("No plugin " + pluginKey);
    }

    private ModuleDescriptor requireModule(String completeKey) {
        ModuleDescriptor module = modules.get(completeKey);
        if (module == null)
            throw new IllegalArgumentException("No plugin module " + completeKey);
        return module;
    }
}
